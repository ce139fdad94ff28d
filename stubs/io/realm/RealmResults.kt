// Stands in for Realm Java's RealmResults, RealmList and the collection change listener types.
package io.realm

import java.util.concurrent.CopyOnWriteArrayList

/** A live result: re-evaluated after each write; listeners run on the main looper when it changed. */
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    private var data = query.evaluate()
    private var version = Store.version
    private val listeners = CopyOnWriteArrayList<OrderedRealmCollectionChangeListener<RealmResults<E>>>()

    private fun rows(): List<E> = synchronized(Store) { if (version != Store.version) reload(emptySet()); data }
    override val size get() = rows().size
    override fun get(index: Int) = rows()[index]

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        listeners += listener; Store.watch(this, true)
    }

    fun removeAllChangeListeners() { listeners.clear(); Store.watch(this, false) }

    /** Re-evaluates; true when the rows or one of their objects changed. */
    internal fun reload(changed: Set<RealmObject>): Boolean {
        val old = data
        data = query.evaluate(); version = Store.version
        return old != data || data.any { it in changed }
    }

    internal fun fire() = listeners.forEach { it.onChange(this, OrderedCollectionChangeSet()) }
}

fun interface OrderedRealmCollectionChangeListener<T> { fun onChange(t: T, changeSet: OrderedCollectionChangeSet) }

/**
 * Carries no indices or state, unlike Realm's changeset, which lists deletions, insertions and
 * changes.
 */
class OrderedCollectionChangeSet internal constructor()

open class RealmList<E>(vararg items: E) : ArrayList<E>(items.asList())
