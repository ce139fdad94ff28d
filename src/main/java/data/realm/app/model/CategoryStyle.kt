package data.realm.app.model

import io.realm.RealmList
import io.realm.RealmObject

/** The app preferences row (one per app), despite its name. */
open class CategoryStyle(
    var appId: Long = 0L,
    var title: String = "",
    var endpoint: String = "",
    var languages: RealmList<String> = RealmList(),
    var headerStyle: String = "",
    var userConnectionRequired: Boolean = false,
    var updateTimeInSeconds: Long = 0L,
    var widgetBasketActive: Boolean = false,
    var widgetAgendaActive: Boolean = false,
) : RealmObject()
