// Stands in for Realm Java's RealmQuery: predicates over the stored objects of one class, fields read by reflection.
package io.realm

import java.util.Date

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val tests = ArrayList<(RealmObject) -> Boolean>()
    private var order: Comparator<RealmObject>? = null

    private fun test(field: String, t: (Any?) -> Boolean) = apply { tests += { t(Store.get(it, field)) } }

    fun equalTo(field: String, value: Any?) = test(field) { Store.same(it, value) }
    fun notEqualTo(field: String, value: Any?) = test(field) { !Store.same(it, value) }
    fun isNotEmpty(field: String) = test(field) { (it as? CharSequence)?.isNotEmpty() ?: (it as? Collection<*>)?.isNotEmpty() ?: (it != null) }
    fun `in`(field: String, values: Array<String>) = test(field) { it in values }

    fun sort(field: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> = apply {
        val c = Comparator<RealmObject> { a, b -> compare(Store.get(a, field), Store.get(b, field)) }
            .let { if (sortOrder == Sort.DESCENDING) it.reversed() else it }
        order = order?.thenComparing(c) ?: c
    }

    @Suppress("UNCHECKED_CAST")
    internal fun evaluate(): List<E> = synchronized(Store) {
        val rows = Store.rows(clazz).filter { o -> tests.all { it(o) } }
        (order?.let { rows.sortedWith(it) } ?: rows) as List<E>
    }

    fun findAll() = RealmResults(this)
    /**
     * The rows are evaluated at once when the result is built, whereas Realm loads an async result
     * in the background and reports it through isLoaded.
     */
    fun findAllAsync() = RealmResults(this).also { r -> Store.post { r.fire() } }
    fun findFirst(): E? = evaluate().firstOrNull()
    /** A live copy of the first match, whose listeners get a first call on the main looper; a blank, not-valid object if none. */
    fun findFirstAsync(): E = synchronized(Store) { findFirst()?.let { Store.handle(it) } }
        ?.also { o -> Store.post { if (o.isValid) o.fire(null) } } ?: Store.newInstance(clazz)
    fun count() = evaluate().size.toLong()

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun compare(a: Any?, b: Any?): Int = when {
            a == null || b == null -> compareValues(a == null, b == null).unaryMinus()
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Date && b is Date -> a.compareTo(b)
            else -> (a as Comparable<Any>).compareTo(b)
        }
    }
}
