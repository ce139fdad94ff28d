/*
 * Gathers one Realm and the DAOs built on it, so a screen reaches every model through one object.
 */
package lib.core.data

import data.realm.app.query.PreferencesDao
import io.realm.Realm
import lib.accounts.Accounts
import lib.core.data.dao.AdDao
import lib.core.data.dao.CartDao
import lib.core.data.dao.CatalogDao
import lib.core.data.dao.CategoryDao
import lib.core.data.dao.ConfigDao
import lib.core.data.dao.MessageDao
import lib.core.data.dao.SheetDao

/** The activity's data entry point: its Realm and one DAO per model. */
class RealmManager(val realm: Realm) {
    /**
     * All the DAOs share this single realm instance. Since a Realm instance belongs to the thread
     * that opened it, the manager belongs there too.
     */
    val sheetDao = SheetDao(realm)
    val categoryDao = CategoryDao(realm)
    val messageDao = MessageDao(realm)
    val catalogDao = CatalogDao(realm)
    val adDao = AdDao(realm)
    val configDao = ConfigDao(realm)
    val cartDao = CartDao(realm)

    /** The app preferences row. */
    fun queryCategoryStyle() = PreferencesDao.query(realm)
    /**
     * Returns the Accounts object itself; the manager holds no state for it.
     */
    fun accounts() = Accounts
}
