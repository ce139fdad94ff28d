package lib.core.data.models

import io.realm.RealmList
import io.realm.RealmObject

/** A form a form sheet opens (SheetContent.formId): its title and fields. */
open class Form(var id: Long = 0L, var title: String = "", var fields: RealmList<FormField> = RealmList()) : RealmObject()

/** A labelled input of a form (type: "text", "email", ...). */
open class FormField(var label: String = "", var type: String = "text") : RealmObject()
