// Stand-in for the app platform's sign-in service: no user is signed in unless a test sets one.
package lib.accounts

object Accounts {
    private val session = Session()
    fun session(): Session = session
}

class Session {
    var user: User? = null
    fun currentUser(): User? = user
}

data class User(val id: String, val name: String)
