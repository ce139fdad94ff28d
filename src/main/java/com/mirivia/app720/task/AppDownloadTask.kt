/*
 * Runs on the AsyncTask thread in three steps: one transaction writes every table and records
 * files as Asset rows, the files are then fetched one by one, and a second transaction stores the
 * App row. Any exception from parsing or from either transaction ends the run as FAILED_DATA,
 * while a single failed file only leaves its asset undownloaded. Progress and the result are
 * delivered on the main thread.
 */
package com.mirivia.app720.task

import android.content.Context
import android.os.AsyncTask
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.base.Settings
import com.mirivia.app720.listener.AppUpdateListener
import com.mirivia.app720.splash.viewmodel.SplashViewModel
import com.mirivia.app720.ui.ViewState
import com.mirivia.app720.utils.helpers.normalizeText
import com.mirivia.larocheenardenne.R
import data.local.db.model.App
import data.local.db.query.AppQueries
import data.realm.app.model.CategoryStyle
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import lib.core.data.dao.CategoryDao
import lib.core.data.dao.SheetDao
import lib.core.data.models.Ad
import lib.core.data.models.Asset
import lib.core.data.models.CartItem
import lib.core.data.models.Category
import lib.core.data.models.ConfigModel
import lib.core.data.models.Form
import lib.core.data.models.Message
import lib.core.data.models.SheetContent
import lib.core.data.models.SheetDocument
import lib.core.data.models.SheetInstance
import lib.core.data.models.TaxonomyTag
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves an app's JSON configuration into Realm in one transaction (JSON keys are the models' field names;
 * nested objects and arrays become nested models and RealmLists; a string where a model is expected is the
 * id of one saved before; a row of an id already stored is updated in place, a row the server no longer sends is
 * deleted), downloads its files, stores the app row and the language, then reports the
 * outcome to [listener] on the main thread. Download progress goes to [viewModel], else to
 * [AppUpdateListener.onDownloadProgress] (files done of the total). `extra`, `previousUpdateTime` and
 * `downloadNow` are accepted for the callers' argument lists and not used: every run saves all and fetches every file.
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class AppDownloadTask(
    context: Context,
    private val listener: AppUpdateListener,
    private val appId: Long,
    private val settings: Settings,
    extra: Any?,
    private val responseBody: String,
    previousUpdateTime: Long,
    private val language: String,
    private val timeStamp: Long,
    downloadNow: Boolean,
    private val viewModel: SplashViewModel?
) : AsyncTask<Void, Int, AppUpdateState>() {
    /**
     * Only the application context is kept, for strings and filesDir, so the task holds no
     * reference to the caller's activity.
     */
    private val context = context.applicationContext
    /**
     * Set before any progress is published, so it is never zero when a percentage is computed.
     */
    private var total = 0

    override fun doInBackground(vararg params: Void?): AppUpdateState {
        val realm = Realm.getDefaultInstance()
        try {
            val json = JSONObject(responseBody)
            val assets = ArrayList<Asset>()
            // Realm cancels the transaction if save throws, so bad JSON leaves the previous data
            // in place.
            realm.executeTransaction { save(it, json, assets) }
            total = assets.size
            // Files are fetched after the commit, because download opens transactions of its own,
            // which cannot nest inside an open one.
            assets.forEachIndexed { i, asset -> download(realm, asset); publishProgress(i + 1) }
            realm.executeTransaction { r ->
                (AppQueries.findById(r, appId).findFirst() ?: r.copyToRealm(App(appId))).apply {
                    language = this@AppDownloadTask.language
                    lastUpdate = timeStamp
                }
            }
            // Written only after every step has succeeded, so a failed run keeps the previous
            // language.
            settings.setLanguage(appId, language)
            return AppUpdateState.SUCCESS_DOWNLOAD
        } catch (e: Exception) {
            Timber.e(e)
            return AppUpdateState.FAILED_DATA
        } finally {
            realm.close()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Percent of files done, by integer division: 3 of 8 gives 37.
        val done = values[0] ?: return
        viewModel?.updateState(ViewState.Loading(context.getString(R.string.downloading_files), 100 * done / total))
            ?: listener.onDownloadProgress(total.toLong(), done.toLong())
    }

    override fun onPostExecute(result: AppUpdateState) = listener.onAppUpdateState(result, appId)

    private fun save(realm: Realm, json: JSONObject, assets: MutableList<Asset>) {
        // Tables are written in TABLES order, so a reference by id finds rows saved by an earlier
        // table.
        for ((key, table) in TABLES) {
            // A key that is absent from the JSON skips its table and leaves its stored rows
            // untouched.
            val value = json.opt(key) ?: continue
            @Suppress("UNCHECKED_CAST") val type = table as Class<RealmObject>
            // A single row (preferences, config) is updated in place, so its listeners see changes, not a deletion.
            val kept = (if (value is JSONObject) listOf(fill(realm, realm.where(type).findFirst() ?: type.create(), value))
            else (value as JSONArray).objects().map { keepDeviceState(realm, fill(realm, type.create(), it)) })
                .map { realm.copyToRealmOrUpdate(it) }
            // This runs after every new row of the table has been written, so the removal is
            // measured against that table's complete list.
            realm.where(type).findAll().filter { row -> kept.none { it === row } }.forEach { it.deleteFromRealm() }
        }
        // Stamped after the tables, so the preferences row just saved carries this run's
        // timeStamp; if there is no preferences row, nothing happens.
        realm.where(CategoryStyle::class.java).findFirst()?.updateTimeInSeconds = timeStamp
        // All asset rows are cleared and rebuilt below, so every asset starts out undownloaded and
        // only the current sheets and ads have files.
        realm.delete(Asset::class.java)
        fun add(type: String, owner: String, key: String, url: String) {
            // Entries with an empty key or url are skipped. The name is the url's last segment,
            // and files are grouped by app, type and owner: app 42 and sheet s1 give
            // filesDir/app42/{type}/s1.
            if (key.isNotEmpty() && url.isNotEmpty()) assets += realm.copyToRealm(Asset(type = type, sheetId = owner,
                key = key, name = url.substringAfterLast('/'), remoteUrl = url,
                destination = File(context.filesDir, "app$appId/$type/$owner").path))
        }
        // A sheet without an id throws and aborts the whole transaction, while a missing list
        // simply yields no entries.
        for (sheet in json.optJSONArray("sheets").objects()) for ((list, type, key) in FILES)
            for (f in sheet.optJSONArray(list).objects()) add(type, sheet.getString("id"), f.optString(key), f.optString("url"))
        // An ad's files are owned by its numeric id, which is "0" when the id is missing.
        for (ad in json.optJSONArray("ads").objects())
            add(Asset.TYPE_AD, ad.optLong("id").toString(), ad.optString("assetId"), ad.optString("imageUrl"))
    }

    /** A sheet's code is stored as the code dialog compares it; an unlock the device stored survives the update. */
    private fun <T : RealmObject> keepDeviceState(realm: Realm, row: T) = row.apply {
        // This runs before copyToRealmOrUpdate, so the stored row still shows any unlock the
        // device recorded.
        if (this is SheetContent) {
            code = normalizeText(code).lowercase()
            isUnlocked = isUnlocked || SheetDao(realm).findSheet(id)?.isUnlocked == true
        }
        if (this is Category) isUnlocked = isUnlocked || CategoryDao(realm).findCategory(id)?.isUnlocked == true
    }

    /**
     * Sets by reflection every non-static field of the class and its superclasses below
     * RealmObject whose name is a JSON key. For example, {"id":"c1","name":"Shops"} sets only id
     * and name. A value that converts to null leaves its field unchanged.
     */
    private fun <T : Any> fill(realm: Realm, obj: T, json: JSONObject): T {
        generateSequence<Class<*>>(obj.javaClass) { it.superclass }.takeWhile { it != RealmObject::class.java }
            .flatMap { it.declaredFields.asSequence() }.filter { !Modifier.isStatic(it.modifiers) && json.has(it.name) }
            .forEach { f -> f.isAccessible = true; convert(realm, f.type, f.genericType, json.get(f.name))?.let { f.set(obj, it) } }
        return obj
    }

    /**
     * Turns one JSON value into the Java type of the target field; a null result means the field
     * is left unset.
     */
    @Suppress("UNCHECKED_CAST")
    private fun convert(realm: Realm, type: Class<*>, generic: Type?, v: Any): Any? = when {
        v == JSONObject.NULL -> null
        // The element type comes from the field's generic parameter, and each element is converted
        // the way a field would be.
        RealmList::class.java.isAssignableFrom(type) -> RealmList<Any?>().apply {
            val element = (generic as ParameterizedType).actualTypeArguments[0] as Class<*>
            (v as JSONArray).let { a -> for (i in 0 until a.length()) add(convert(realm, element, null, a.get(i))) }
        }
        // When no stored row has that id, the result is null and the field keeps its value.
        RealmObject::class.java.isAssignableFrom(type) -> if (v is JSONObject) fill(realm, type.create(), v)
        else realm.where(type as Class<RealmObject>).equalTo("id", v.toString()).findFirst()
        // Numbers are seconds since the epoch, so 60 gives 60000 ms. Strings longer than ten
        // characters are read with minutes and shorter ones as a plain date, in the device time
        // zone; a parse failure aborts the import.
        type == Date::class.java -> if (v is Number) Date(v.toLong() * 1000)
        else SimpleDateFormat(if (v.toString().length > 10) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd", Locale.ROOT).parse(v.toString())
        else -> when (type.kotlin.javaObjectType) {
            // javaObjectType treats int and Integer alike. A number may arrive as a string: "12"
            // gives 12, "3.7" for an Int truncates to 3, and a non-numeric string throws.
            Int::class.javaObjectType -> num(v).toInt()
            Long::class.javaObjectType -> num(v).toLong()
            Double::class.javaObjectType -> num(v).toDouble()
            Float::class.javaObjectType -> num(v).toFloat()
            // A JSON boolean is kept as it is; a string counts as true only when it is "true", in
            // any case.
            Boolean::class.javaObjectType -> v as? Boolean ?: v.toString().toBoolean()
            String::class.java -> v.toString()
            else -> v
        }
    }

    private fun num(v: Any) = v as? Number ?: v.toString().toDouble()

    private fun <T> Class<T>.create(): T = getDeclaredConstructor().newInstance()

    /**
     * A null array gives an empty list, and an element that is not an object throws JSONException.
     */
    private fun JSONArray?.objects() = List(this?.length() ?: 0) { this!!.getJSONObject(it) }

    companion object {
        /** The app JSON's keys and their models, in saving order (sheets before the instances that name them). */
        private val TABLES = listOf<Pair<String, Class<out RealmObject>>>(
            "preferences" to CategoryStyle::class.java, "config" to ConfigModel::class.java,
            "taxonomyTags" to TaxonomyTag::class.java, "categories" to Category::class.java,
            "sheets" to SheetContent::class.java, "sheetInstances" to SheetInstance::class.java, "ads" to Ad::class.java,
            "messages" to Message::class.java, "cartItems" to CartItem::class.java, "forms" to Form::class.java
        )
        /** A sheet's file lists: asset type and the key field of each entry (its "url" is downloaded). */
        private val FILES = listOf(
            Triple("files", Asset.TYPE_FILE, "hash"), Triple("documents", Asset.TYPE_DOCUMENT, "documentId"),
            Triple("medias", Asset.TYPE_DOCUMENT, "documentId"), Triple("attachments", Asset.TYPE_DOCUMENT, "documentId"),
            Triple("lists", Asset.TYPE_LIST, "id")
        )

        /** Downloads [asset] to its destination and marks it downloaded (a failure leaves it for a later try). */
        fun download(realm: Realm, asset: Asset) {
            // The asset must belong to realm on the calling thread, since its fields are written
            // in realm's transaction; the network read blocks, so this must run off the main
            // thread.
            val file = File(asset.destination, asset.name)
            try {
                file.parentFile?.mkdirs()
                URL(asset.remoteUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                return Timber.w(e, "download failed: %s", asset.remoteUrl) // left for a later download
            }
            // The asset is marked only after the whole file has been written, so a failed copy
            // leaves isDownloaded false for a later run.
            realm.executeTransaction { r ->
                asset.isDownloaded = true
                asset.localPath = file.path
                asset.size = file.length()
                // Every document row of the sheet with this documentId gets the local path, which
                // covers documents, medias and attachments alike.
                if (asset.type == Asset.TYPE_DOCUMENT) r.where(SheetDocument::class.java).equalTo("sheetId", asset.sheetId)
                    .equalTo("documentId", asset.key).findAll().forEach { it.path = file.path }
            }
        }
    }
}
