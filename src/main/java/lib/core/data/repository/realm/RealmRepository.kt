/*
 * Write operations on one Realm, grouped into a sheet store and a stat store. Every method changes
 * managed objects or copies new ones in, so the caller must already be inside a write transaction
 * on this realm. No method opens or commits one itself. Both inner stores use the outer realm, so
 * they share the same transaction.
 */
package lib.core.data.repository.realm

import com.mirivia.app720.utils.helpers.normalizeText
import io.realm.Realm
import io.realm.RealmList
import lib.core.data.models.ContentStatus
import lib.core.data.models.HadesOffer
import lib.core.data.models.SheetContent
import lib.core.data.models.SheetImage
import lib.core.data.models.Stat

/** Writes; call inside a transaction with the Realm it hands over. */
class RealmRepository(private val realm: Realm) {
    /**
     * Inner classes, so both stores use the realm passed to the repository.
     */
    val sheetStore = SheetStore()
    val statStore = StatStore()

    inner class SheetStore {
        /** Stores the sheet's code (normalised, lowercased, as the code dialog compares it) and unlocks the sheet. */
        fun saveCode(sheetId: String, code: String) {
            // When no sheet has this id, nothing is written and no error is raised.
            realm.where(SheetContent::class.java).equalTo("id", sheetId).findFirst()?.apply {
                // Example: "Café" becomes NFD "Cafe" plus a combining accent, the accent is
                // removed, and the result is lowercased to "cafe". A later comparison must apply
                // the same steps to match.
                this.code = normalizeText(code).lowercase()
                isUnlocked = true
            }
        }

        /** Replaces the category's sheets with the offers read from Hades (phoneId: the device's id, unused here). */
        fun saveHadesOffers(phoneId: String, offers: List<HadesOffer>, categoryId: String) {
            // toList copies the results first, so deleting each sheet does not change the
            // collection being walked. Every sheet of the category is removed, whatever its type
            // or status.
            realm.where(SheetContent::class.java).equalTo("categoryId", categoryId).findAll().toList().forEach { it.deleteFromRealm() }
            // The order field follows the offer's position in the list, so sorting by order gives
            // the feed order back. An offer with an image gets exactly one SheetImage; one without
            // gets an empty list.
            offers.forEachIndexed { i, offer ->
                realm.copyToRealmOrUpdate(SheetContent(
                    id = offer.id, sheetType = SheetContent.TYPE_OFFER, categoryId = categoryId, order = i, title = offer.title,
                    description = offer.description, status = ContentStatus.ACTIVE, address = offer.address,
                    latitude = offer.latitude, longitude = offer.longitude,
                    images = offer.imageUrl?.let { RealmList(SheetImage(it)) } ?: RealmList(),
                ))
            }
        }
    }

    inner class StatStore {
        fun add(statType: String, contentId: Long) {
            // The time is epoch milliseconds taken when add is called, not when the transaction
            // commits.
            realm.copyToRealm(Stat(statType, contentId, System.currentTimeMillis()))
        }
    }
}
