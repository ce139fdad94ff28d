// Stands in for Realm Java's Kotlin extension io.realm.kotlin.executeTransactionAwait.
package io.realm.kotlin

import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Realm itself defaults to its write executor.
 */
suspend fun Realm.executeTransactionAwait(context: CoroutineContext = Dispatchers.IO, transaction: (realm: Realm) -> Unit) =
    withContext(context) { executeTransaction { transaction(it) } }
