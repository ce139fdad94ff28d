package data.local.db.model

import io.realm.RealmObject

/** A stored app: lastUpdate (epoch seconds) > 0 once its content was downloaded. */
open class App(var appId: Long = 0L, var language: String = "", var lastUpdate: Long = 0L) : RealmObject()
