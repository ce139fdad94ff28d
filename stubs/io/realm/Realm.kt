// Stands in for Realm Java (io.realm.Realm): one in-memory object store shared by the whole process.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor() {
    var isClosed = false
        private set

    /**
     * Only sets the flag, so queries and writes still work afterwards, while Realm throws on a
     * closed instance.
     */
    fun close() { isClosed = true }
    /** Reads always see the latest committed data: nothing to do. */
    fun refresh() {}
    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)
    fun executeTransaction(transaction: Transaction) = Store.write { transaction.execute(this) }
    /** Stores the object and the objects it holds; with an `id` field an existing row of that id is updated. */
    fun <E : RealmObject> copyToRealm(obj: E): E = Store.upsert(obj)
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = Store.upsert(obj)
    fun delete(clazz: Class<out RealmObject>) = synchronized(Store) { Store.rows(clazz).toList().forEach { Store.remove(it) } }

    fun interface Transaction { fun execute(realm: Realm) }

    companion object {
        /** Empties the store. */
        @JvmStatic fun init(context: Context) = Store.clear()
        @JvmStatic fun getDefaultInstance() = Realm()
    }
}

enum class Sort { ASCENDING, DESCENDING }

/** The shared store. Writes run under its lock; listeners are posted to the main looper after a commit. */
internal object Store {
    private val objects = HashMap<Class<*>, MutableList<RealmObject>>()
    private val watched: MutableSet<RealmResults<*>> = Collections.newSetFromMap(IdentityHashMap())
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()
    @Volatile var version = 0L
    private var depth = 0

    fun rows(c: Class<*>): List<RealmObject> = objects[c] ?: emptyList()

    fun fields(c: Class<*>): List<Field> = fieldCache.getOrPut(c) {
        generateSequence<Class<*>>(c) { it.superclass }.takeWhile { it != RealmObject::class.java }
            .flatMap { it.declaredFields.asSequence() }.filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }.toList()
    }

    fun get(o: Any, name: String): Any? =
        (fields(o.javaClass).firstOrNull { it.name == name } ?: error("${o.javaClass.simpleName} has no field $name")).get(o)

    fun copy(from: RealmObject, to: RealmObject) = fields(from.javaClass).forEach { it.set(to, it.get(from)) }

    fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    fun watch(r: RealmResults<*>, on: Boolean) = synchronized(this) { if (on) watched += r else watched -= r }

    @Synchronized fun clear() {
        objects.values.forEach { l -> l.forEach { it.managed = false } }
        objects.clear(); watched.clear(); version++
    }

    @Synchronized fun <E : RealmObject> upsert(o: E): E {
        if (o.managed) return o
        val fs = fields(o.javaClass)
        fs.forEach { f -> f.set(o, manage(f.get(o))) }
        val idField = fs.firstOrNull { it.name == "id" }
        @Suppress("UNCHECKED_CAST")
        val existing = idField?.let { f -> rows(o.javaClass).firstOrNull { same(f.get(it), f.get(o)) } } as E?
        if (existing != null) return existing.also { copy(o, it) }
        objects.getOrPut(o.javaClass) { ArrayList() } += o
        o.managed = true
        return o
    }

    @Suppress("UNCHECKED_CAST")
    private fun manage(v: Any?): Any? = when (v) {
        is RealmObject -> upsert(v)
        is RealmList<*> -> v.also { (it as MutableList<Any?>).replaceAll(::manage) }
        else -> v
    }

    @Synchronized fun remove(o: RealmObject) { objects[o.javaClass]?.remove(o); o.managed = false }

    private fun snapshot(o: RealmObject) = fields(o.javaClass).map { f -> f.get(o).let { if (it is List<*>) ArrayList(it) else it } }

    @Synchronized fun write(block: () -> Unit) {
        // A nested write runs inline as part of the outer one, while Realm throws when a
        // transaction is already open.
        if (depth > 0) return block()
        val before = IdentityHashMap<RealmObject, List<Any?>>()
        objects.values.forEach { l -> l.forEach { before[it] = snapshot(it) } }
        depth++
        try { block() } finally { depth--; version++ }
        val changed = IdentityHashMap<RealmObject, ObjectChangeSet>()
        before.forEach { (o, old) ->
            val names = if (o.managed) fields(o.javaClass).filterIndexed { i, f -> !same(old[i], f.get(o)) }.map { it.name } else null
            if (names == null || names.isNotEmpty()) changed[o] = ObjectChangeSet(names.orEmpty().toSet(), names == null)
        }
        val results = watched.filter { it.reload(changed.keys) }
        val objs = changed.filter { (o, _) -> o.listeners.isNotEmpty() || o.handles.isNotEmpty() }
        if (results.isNotEmpty() || objs.isNotEmpty()) post {
            objs.forEach { (o, set) -> o.fire(set) }
            results.forEach { it.fire() }
        }
    }

    /** A separate live copy of a stored object (what findFirstAsync returns), so its listeners are its own. */
    fun <E : RealmObject> handle(o: E): E = newInstance(o.javaClass).also {
        copy(o, it); it.master = o; o.handles += WeakReference(it)
    }

    fun <E> newInstance(c: Class<E>): E = c.getDeclaredConstructor().newInstance()

    fun same(a: Any?, b: Any?) =
        if (a is Number && b is Number) a.toLong() == b.toLong() && a.toDouble() == b.toDouble() else a == b
}
