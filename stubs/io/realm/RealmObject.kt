// Stands in for Realm Java's RealmObject, RealmObjectChangeListener and ObjectChangeSet.
package io.realm

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

abstract class RealmObject {
    /**
     * Never set by this class, so an object that was never stored reads as not valid, unlike
     * Realm, where an unmanaged object is always valid.
     */
    internal var managed = false
    internal var master: RealmObject? = null
    internal val listeners = CopyOnWriteArrayList<RealmObjectChangeListener<RealmObject>>()
    internal val handles = CopyOnWriteArrayList<WeakReference<RealmObject>>()

    /** False when never stored, deleted, or a findFirstAsync result that matched nothing. */
    val isValid: Boolean get() = master?.isValid ?: managed

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> addChangeListener(listener: RealmObjectChangeListener<E>) {
        listeners += listener as RealmObjectChangeListener<RealmObject>
    }

    fun removeAllChangeListeners() = listeners.clear()
    fun deleteFromRealm() = Store.remove(this)

    internal fun fire(set: ObjectChangeSet?) {
        listeners.forEach { it.onChange(this, set) }
        handles.removeIf { it.get() == null }
        handles.mapNotNull { it.get() }.forEach { if (set?.isDeleted != true) Store.copy(this, it); it.fire(set) }
    }
}

fun interface RealmObjectChangeListener<T> { fun onChange(t: T, changeSet: ObjectChangeSet?) }

class ObjectChangeSet internal constructor(private val fields: Set<String>, val isDeleted: Boolean) {
    fun isFieldChanged(fieldName: String) = fieldName in fields
}
