/*
 * Turns app content (sheets, categories, messages, ads and URL strings) into screens, dialogs or
 * outside intents for the AppActivity passed to each call. Entry points such as openMessage,
 * showPubDialog, openCategoryById and openSheetWithCode load Realm records through
 * activity.realmManager and then branch on the record's action or type. Locked sheets and
 * categories pass through a code dialog first, sheets with an action go to openSheetAction, and
 * view statistics are written in Realm transactions before anything opens. Most screen changes end
 * in replaceFragment, which picks slide animations, adds or replaces the fragment in
 * R.id.fragment_container and pushes a back-stack entry named by the tag. Files, documents and
 * lists are opened from locally stored assets, and missing files and documents are downloaded
 * first.
 */
package com.mirivia.app720.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.transition.Fade

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.ClientConfig
import com.mirivia.app720.AppResourceIds
import com.mirivia.app720.app.features.account.AddressFormFragment
import com.mirivia.app720.app.features.account.ContactFragment
import com.mirivia.app720.app.features.account.NewsItemFragment
import com.mirivia.app720.app.features.account.SettingsFragment
import com.mirivia.app720.app.features.account.WelcomeFragment
import com.mirivia.app720.app.features.availability.AvailabilityManager
import com.mirivia.app720.app.categories.CategoriesFragment
import com.mirivia.app720.app.features.category.CategoryFragment
import com.mirivia.app720.app.features.category.CategoryMapFragment
import com.mirivia.app720.app.features.documents.DocumentFragment
import com.mirivia.app720.app.features.forms.viewer.FormFragment
import com.mirivia.app720.app.hades.HadesOfferParser
import com.mirivia.app720.app.features.history.HistoryFragment
import com.mirivia.app720.app.features.inbox.InboxFragment
import com.mirivia.app720.app.features.map.MapDetailFragment
import com.mirivia.app720.app.features.map.MapFragment
import com.mirivia.app720.app.features.messages.MessageDetailFragment
import com.mirivia.app720.app.features.messages.MessageImageFragment
import com.mirivia.app720.app.features.modules.ModuleFragment
import com.mirivia.app720.app.screens.home.HomeFragment
import com.mirivia.app720.app.features.modules.items.SheetItemFragment
import com.mirivia.app720.app.features.modules.lists.SheetListFragment
import com.mirivia.app720.app.features.modules.routes.RouteFragment
import com.mirivia.app720.app.features.modules.routes.RouteMapFragment
import com.mirivia.app720.app.features.navigation.NavigationFragment
import com.mirivia.app720.app.features.pdf.PdfFragment
import com.mirivia.app720.app.features.profile.ProfileFragment
import com.mirivia.app720.app.features.results.SearchResultsFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheet.address.SheetAddressLocationFragment
import com.mirivia.app720.app.features.sheet.sections.SheetSectionFragment
import com.mirivia.app720.app.features.subset.SheetSubsetFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.common.helper.CatalogHelper
import com.mirivia.app720.common.helper.CategoryDialogHelper
import com.mirivia.app720.common.helper.DownloadHelper
import com.mirivia.app720.common.helper.PhoneHelper
import com.mirivia.app720.common.util.DetailsTransition
import com.mirivia.app720.common.util.ShareBuilder
import com.mirivia.app720.config.RequestCodes
import com.mirivia.app720.utils.helpers.dialPhone
import com.mirivia.app720.utils.helpers.hasLocationPermission
import com.mirivia.app720.utils.helpers.hideKeyboard
import com.mirivia.app720.utils.helpers.isFragmentAdded
import com.mirivia.app720.utils.helpers.isNetworkAvailable
import com.mirivia.app720.utils.helpers.normalizeText
import com.mirivia.app720.utils.helpers.requestLocationPermission
import com.mirivia.app720.utils.helpers.sendEmail
import com.mirivia.app720.utils.helpers.toast
import com.mirivia.app720.utils.helpers.toastMessage
import com.mirivia.larocheenardenne.R
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso

import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

import lib.core.data.models.Ad
import lib.core.data.models.Asset
import lib.core.data.models.Catalog
import lib.core.data.models.Category
import lib.core.data.models.ContentStatus
import lib.core.data.models.Message
import lib.core.data.models.SheetContent
import lib.core.data.models.SheetFile
import lib.core.data.models.StatType
import lib.core.data.queries.findAsset
import lib.core.data.queries.findStoredAsset
import lib.core.data.queries.isUsable
import lib.core.data.repository.realm.RealmRepository

import timber.log.Timber

import java.io.File
import java.net.URLEncoder
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Has no fields: each function takes the AppActivity it acts on and reads its realmManager,
 * appConfig and supportFragmentManager on every call, so it can be called from fragments and
 * dialog callbacks alike.
 */
object NavigationManager {
    /**
     * Selects the animation set that replaceFragment applies; FROM_BOTTOM_TO_TOP animates only the
     * entering and pop-exiting fragment and passes 0 (no animation) for the other two slots.
     */
    enum class Transition {
        FROM_LEFT_TO_RIGHT, FROM_RIGHT_TO_LEFT, FROM_BOTTOM_TO_TOP
    }

    /**
     * Input callback of the code dialog built in openSheetWithCode. It reloads the sheet by id
     * instead of capturing it, and does nothing if the sheet no longer exists. The typed text is
     * trimmed, passed through normalizeText and lowercased before an exact comparison with
     * sheet.code, so a stored code matches only if it is already in that form.
     */
    private fun checkSheetCode(
        activity: AppActivity,
        sheetId: String,
        onRelatedTo: String?,
        transition: Transition,
        hasRightIcon: Boolean,
        financeUrl: String?,
        keepStack: Boolean,
        dialog: MaterialDialog,
        input: CharSequence
    ) {
        val realm = activity.realmManager
        val sheetContent = realm.sheetDao.findSheet(sheetId)

        sheetContent?.let { sheet ->
            val inputText = normalizeText(input.trim()).toLowerCase()

            // On a match the code is saved in a write transaction before navigating, and checkCode
            // = true makes openSheetWithCode skip its lock test for this call.
            if (inputText == sheet.code) {
                val code = sheet.code
                realm.realm.executeTransaction {
                    storeSheetCode(sheetId, code, it)
                }

                openSheetWithCode(
                    activity,
                    sheetId,
                    onRelatedTo,
                    transition,
                    hasRightIcon,
                    financeUrl,
                    keepStack,
                    checkCode = true
                )
            } else {
                // A wrong code only shows an informational dialog; to try again the user must
                // start opening the sheet again.
                MaterialDialog.Builder(activity)
                    .title(activity.resources.getString(R.string.dialog_wrong_code_title))
                    .content(activity.resources.getString(R.string.dialog_wrong_code_content))
                    .cancelable(true)
                    .positiveText(activity.resources.getString(android.R.string.ok)).show()
            }
        }
    }

    /**
     * Has to run inside a Realm write transaction; callers pass the Realm instance that
     * executeTransaction hands to its lambda.
     */
    private fun storeSheetCode(sheetId: String, code: String, realm: Realm) {
        RealmRepository(realm).sheetStore.saveCode(sheetId, code)
    }

    /**
     * categoryId is parsed with toLong, so a non-numeric id throws NumberFormatException inside
     * the caller's transaction.
     */
    private fun markCategoryOpened(categoryId: String, realm: Realm) {
        RealmRepository(realm).statStore.add(StatType.CATEGORY_VIEW, categoryId.toLong())
    }

    /**
     * Like markCategoryOpened, expects to be called from inside a write transaction on the given
     * Realm.
     */
    private fun recordStat(statType: String, contentId: Long, realm: Realm) {
        RealmRepository(realm).statStore.add(statType, contentId)
    }

    /**
     * Positive-button handler of the phone confirmation dialog in openSheetAction; only the phone
     * number is used to start dialing.
     */
    private fun callPhone(
        activity: AppActivity,
        phoneNumber: String,
        dialog: MaterialDialog,
        which: DialogAction
    ) {
        dialPhone(activity, phoneNumber)
    }

    /**
     * Single-choice callback for the client picker in openSheet. pairs is filled in the same order
     * as the dialog items, so which indexes it directly: choosing the third name passes
     * pairs[2].first, that client's id, to SheetFragment. The sheet is read again by id and
     * nothing opens if it is gone. The returned true is handed back to MaterialDialog as the
     * callback result.
     */
    private fun onPairSelected(
        activity: AppActivity,
        sheetId: String,
        onRelatedTo: String?,
        pairs: ArrayList<Pair<String, String>>,
        financeUrl: String?,
        keepStack: Boolean,
        transition: Transition,
        hasRightIcon: Boolean,
        dialog: MaterialDialog,
        itemView: View,
        which: Int,
        item: CharSequence?
    ): Boolean {
        val realm = activity.realmManager
        val realmSheet = realm.sheetDao.findSheet(sheetId)

        realmSheet?.let {
            replaceFragment(
                activity,
                SheetFragment.newInstance(it, onRelatedTo, pairs[which].first, financeUrl, keepStack),
                SheetFragment.TAG,
                transition,
                hasRightIcon
            )
        }
        return true
    }

    /**
     * This is where we define how we are going to open Sheets depending on their type
     */
    private fun openSheet(
        activity: AppActivity,
        sheet: SheetContent,
        onRelatedTo: String?,
        transition: Transition,
        hasRightIcon: Boolean,
        financeUrl: String?,
        keepStack: Boolean
    ) {
        // Decides in a fixed order: statistics first, then action sheets, then the first active
        // link, then the first active file, then client handling when a ClientConfig exists, then
        // detailed sheets without filled sections, and finally a plain SheetFragment; each branch
        // that opens something ends the method.
        val realm = activity.realmManager
        // Statistics
        if (sheet.status == ContentStatus.ACTIVE) {
            // Statistic event
            val stat: String? = when (sheet.sheetType) {
                SheetContent.TYPE_DEFAULT -> StatType.DEFAULT_SHEET_VIEW
                SheetContent.TYPE_DETAILED -> StatType.DETAILED_SHEET_VIEW
                SheetContent.TYPE_SIMPLE -> StatType.SIMPLE_SHEET_VIEW
                else -> null
            }
            // Only the three mapped sheet types are counted: an active TYPE_SIMPLE sheet records
            // SIMPLE_SHEET_VIEW under its id parsed as Long, and any other type records nothing.
            // sheet.id must be numeric or toLong throws.
            stat?.let { statType ->
                val id = sheet.id.toLong()
                realm.realm.executeTransaction {
                    recordStat(statType, id, it)
                }
            }
        }

        // Action sheets are handled by their action type
        if (sheet.isAction) {
            // Action sheets are routed only by their action type; their links and files are not
            // looked at here.
            openSheetAction(activity, sheet, onRelatedTo, hasRightIcon)
        } else {
            // An active link of the sheet opens its URL directly
            val link = sheet.links.firstOrNull { it.isActive }
            // Only the first active link is used; openNative comes from the link and the finance
            // flag from the sheet.
            if (link != null) {
                openUrl(
                    activity,
                    link.url,
                    link.title,
                    link.openNative,
                    sheet.isFinance
                )
            } else {
                // Check if the sheet has an active file
                val activeFile = sheet.files.firstOrNull { it.isActive }
                // The first active file goes to openSheetFile, which opens a stored PDF, downloads
                // it first, or falls back to a Custom Tab.
                if (activeFile != null) {
                    openSheetFile(activity, sheet, activeFile)
                } else {
                    // When ClientConfig.current is set this branch always returns, so the
                    // detailed-sheet shortcut below applies only when it is null.
                    if (ClientConfig.current != null) {
                        val clients = sheet.clientGroup?.clients
                        // Example: a client group with 3 clients shows a dialog listing the 3
                        // names with index 0 preselected; a group with 1 client, an empty group or
                        // no group opens directly with the first client's id or null.
                        if (clients != null && clients.size > 1) {
                            val pairArray = arrayListOf<Pair<String, String>>()
                            val clientsArray = arrayListOf<String>()
                            clients.forEach { client ->
                                pairArray.add(Pair(client.id, client.name))
                                clientsArray.add(client.name)
                            }

                            // Show dialog to choose the client to open the sheet with
                            val sheetId = sheet.id
                            MaterialDialog.Builder(activity)
                                .title(activity.getString(R.string.tech_sheet_multiple_client_title))
                                .content(activity.getString(R.string.tech_sheet_multiple_client_content))
                                .items(*clientsArray.toTypedArray())
                                .itemsCallbackSingleChoice(0) { dialog, itemView, which, item ->
                                    onPairSelected(
                                        activity,
                                        sheetId,
                                        onRelatedTo,
                                        pairArray,
                                        financeUrl,
                                        keepStack,
                                        transition,
                                        hasRightIcon,
                                        dialog,
                                        itemView,
                                        which,
                                        item
                                    )
                                }
                                .cancelable(true)
                                .show()
                        } else {
                            // clientId is null when the sheet has no client group or an empty one,
                            // and SheetFragment receives it as it is.
                            val clientId = sheet.clientGroup?.clients?.firstOrNull()?.id
                            replaceFragment(
                                activity,
                                SheetFragment.newInstance(sheet, onRelatedTo, clientId, financeUrl, keepStack),
                                SheetFragment.TAG,
                                transition,
                                hasRightIcon
                            )
                        }
                        return
                    }

                    // Detailed sheets without any filled section open their detail directly
                    if (sheet.description.isNotBlank() && sheet.sheetType == SheetContent.TYPE_DETAILED) {
                        val section = sheet.sections.firstOrNull { it.content.isNotBlank() }
                        if (section == null) {
                            openSheetDetail(activity, sheet.id, 0)
                            return
                        }
                    }

                    // The default path passes no client id; financeUrl and keepStack go into the
                    // fragment arguments, and replaceFragment gets its own default keepStack of
                    // false.
                    replaceFragment(
                        activity,
                        SheetFragment.newInstance(sheet, onRelatedTo, financeUrl = financeUrl, keepStack = keepStack),
                        SheetFragment.TAG,
                        transition,
                        hasRightIcon
                    )
                }
            }
        }
    }

    /**
     * Needs both hash and url to be non-blank, otherwise it does nothing. The asset is looked up
     * by TYPE_FILE, sheet id and hash: if it is marked downloaded and its localPath exists on disk
     * it opens in PdfFragment; if the record exists but the file does not, DownloadHelper fetches
     * it first; if there is no asset record at all, the raw url opens in a Custom Tab.
     */
    fun openSheetFile(activity: AppActivity, sheet: SheetContent, file: SheetFile) {
        val hash = file.hash
        val url = file.url
        val title = file.title

        if (hash.isNotBlank() && url.isNotBlank()) {
            val realm = activity.realmManager
            val asset = findAsset(realm.realm, Asset.TYPE_FILE, sheet.id, hash).findFirst()
            if (asset != null) {
                if (asset.isDownloaded && asset.localPath.isNotEmpty() && File(asset.localPath).exists()) {
                    openPdf(activity, asset.localPath, title, sheet.isFinance)
                } else {
                    DownloadHelper.download(
                        activity,
                        asset.remoteUrl,
                        asset.destination,
                        asset.name,
                        asset.size,
                        {
                            // The Realm is refreshed so this thread sees the asset changes
                            // recorded by the download. The stored asset is then read again
                            // through findStoredAsset, and the PDF opens only if its file is on
                            // disk; otherwise nothing happens.
                            activity.realmManager.realm.refresh()
                            val downloaded = findStoredAsset(
                                activity.realmManager.realm,
                                Asset.TYPE_FILE,
                                sheet.id,
                                hash
                            ).findFirst()
                            if (downloaded != null && downloaded.localPath.isNotEmpty() && File(downloaded.localPath).exists()) {
                                openPdf(activity, downloaded.localPath, title, sheet.isFinance)
                            }
                        },
                        {
                            // A failed download only shows a toast; no screen is opened.
                            val message = activity.getString(R.string.error_when_downloading)
                            toastMessage(activity, message)
                        }
                    )
                }
            } else {
                // With no asset record, the file URL is shown in a Chrome Custom Tab instead of
                // the in-app PDF viewer.
                CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
            }
        }
    }

    /**
     * usesAlternateTag chooses between the two CategoryFragment tags; replaceFragment also uses
     * the chosen tag as the back-stack entry name.
     */
    private fun openCategoryFragment(activity: AppActivity, category: Category) {
        replaceFragment(
            activity,
            CategoryFragment.newInstance(category.id),
            if (!category.usesAlternateTag) CategoryFragment.TAG else CategoryFragment.ALTERNATE_TAG
        )
    }

    private fun facebookIntent(context: Context, objectId: String): Intent {
        try {
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            return Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$objectId"))
        } catch (ex: Exception) {
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/$objectId")
            )
        }
    }

    /**
     * Works like facebookIntent: when the Instagram app is installed the intent uses the /_u/ path
     * and is pinned to that package with setPackage; otherwise it is a plain web intent that any
     * browser can handle.
     */
    private fun instagramIntent(context: Context, objectId: String): Intent {
        try {
            context.packageManager.getPackageInfo("com.instagram.android", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/$objectId"))
            intent.setPackage("com.instagram.android")
            return intent
        } catch (ex: Exception) {
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://instagram.com/$objectId")
            )
        }
    }

    /**
     * The form id is forwarded unchanged; openSheetAction calls this only for a non-zero formId.
     */
    fun showForm(activity: AppActivity, formId: Long) {
        replaceFragment(activity, FormFragment.newInstance(formId), FormFragment.TAG)
    }

    /**
     * Does nothing when HomeFragment is already the current fragment, so repeated calls do not
     * stack a second home screen.
     */
    fun showHomeFragment(activity: AppActivity) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment !is HomeFragment) {
            replaceFragment(activity, HomeFragment(), HomeFragment.TAG)
        }
    }

    /**
     * Only the first document of the sheet is used, and its asset is matched by TYPE_DOCUMENT,
     * sheet id and document id rather than by a hash. With no document or no asset it does
     * nothing. Heading, editable flag and fill mode are read before branching and passed to
     * DocumentFragment along with documentMode.
     */
    fun openSheetDocument(activity: AppActivity, sheet: SheetContent) {
        val document = sheet.documents.firstOrNull()
        document?.let { fileContent ->
            val realm = activity.realmManager
            val id = fileContent.id

            val asset = findAsset(realm.realm, Asset.TYPE_DOCUMENT, sheet.id, id).findFirst()
            asset?.let { documentAsset ->
                val heading = sheet.heading
                val name = documentAsset.name
                val edit = sheet.isEditable
                val fill = sheet.fillMode

                if (documentAsset.isDownloaded && documentAsset.localPath.isNotEmpty() &&
                    File(documentAsset.localPath).exists()
                ) {
                    replaceFragment(
                        activity,
                        DocumentFragment.newInstance(documentAsset.localPath, heading, edit, fill, sheet.documentMode),
                        DocumentFragment.TAG
                    )
                } else {
                    val sheetId = sheet.id
                    DownloadHelper.download(
                        activity,
                        documentAsset.remoteUrl,
                        documentAsset.destination,
                        documentAsset.name,
                        documentAsset.size,
                        {
                            // Same recovery as for files: refresh the Realm, read the stored asset
                            // again, and open DocumentFragment only if the downloaded file exists
                            // on disk.
                            activity.realmManager.realm.refresh()
                            val downloaded = findStoredAsset(
                                activity.realmManager.realm,
                                Asset.TYPE_DOCUMENT,
                                sheetId,
                                id
                            ).findFirst()

                            if (downloaded != null && downloaded.localPath.isNotEmpty() &&
                                File(downloaded.localPath).exists()
                            ) {
                                replaceFragment(
                                    activity,
                                    DocumentFragment.newInstance(
                                        downloaded.localPath,
                                        heading,
                                        edit,
                                        fill,
                                        sheet.documentMode
                                    ),
                                    DocumentFragment.TAG
                                )
                            }
                        },
                        {
                            val message = activity.getString(R.string.error_when_downloading)
                            toastMessage(activity, message)
                        }
                    )
                }
            }
        }
    }

    /**
     * sectionPos is the index of the section to show; openSheet passes 0 for detailed sheets
     * without filled sections.
     */
    fun openSheetDetail(activity: AppActivity, sheetId: String, sectionPos: Int) {
        replaceFragment(activity, SheetSectionFragment.newInstance(sheetId, sectionPos), SheetSectionFragment.TAG)
    }

    /**
     * Shows the map-based CategoryMapFragment; navigateToCategory uses it when the category has
     * the map enabled and has locations.
     */
    fun openCategory(
        activity: AppActivity,
        categoryId: String,
        hasRightIcon: Boolean,
        titleIcon: String?,
        titleForeground: String?
    ) {
        replaceFragment(
            activity,
            CategoryMapFragment.newInstance(categoryId, hasRightIcon, titleIcon, titleForeground),
            CategoryMapFragment.TAG
        )
    }

    /**
     * Uses a literal string tag and slides up from the bottom; when popped, the fragment animates
     * down.
     */
    fun openSheetAddress(
        activity: AppActivity,
        sheetId: String,
        address: String?,
        location: LatLng? = null
    ) {
        replaceFragment(
            activity,
            SheetAddressLocationFragment.newInstance(sheetId, address, location),
            "SheetAddressLocationFragment",
            transition = Transition.FROM_BOTTOM_TO_TOP
        )
    }

    fun openSheetList(
        activity: AppActivity,
        sheet: SheetContent,
        onRelatedTo: String?,
        hasRightIcon: Boolean
    ) {
        // Opens only when every list of the sheet has a stored TYPE_LIST asset: with 3 lists of
        // which 2 are stored nothing opens, and no message is shown. An empty list set also opens
        // nothing. keepStack = hasRightIcon makes replaceFragment pop a current SheetFragment or
        // ModuleFragment first.
        val lists = sheet.lists

        if (lists.isNotEmpty()) {
            // Check if all list files have been downloaded first
            var count = 0
            lists.forEach { list ->
                val realm = activity.realmManager
                val asset =
                    findStoredAsset(realm.realm, Asset.TYPE_LIST, sheet.id, list.id).findFirst()
                if (asset != null) {
                    count++
                }
            }
            if (count == lists.size) {
                replaceFragment(
                    activity,
                    SheetListFragment.newInstance(sheet.id, onRelatedTo),
                    SheetListFragment.TAG,
                    keepStack = hasRightIcon
                )
            }
        }
    }

    fun checkNetworkAndOpenHome(activity: AppActivity) {
        // Background updates are disallowed, stopped and their requests cancelled before
        // reloadApp, so no update runs during the reload. attachments must hold at least one entry
        // because first() throws NoSuchElementException on an empty list. Offline, a dialog that
        // cannot be cancelled explains why.
        if (isNetworkAvailable(activity)) {
            activity.updateLifecycle?.allowUpdate = false
            activity.updateLifecycle?.stop()
            activity.updateLifecycle?.cancelRequests()
            val attachmentId = activity.appConfig.attachments.first()
            val phoneId = activity.appConfig.phoneId
            activity.reloadApp(
                attachmentId,
                phoneId,
                true,
                true,
                activity.appConfig.appVersion,
                activity.appConfig.appKey
            )
        } else {
            // Display a dialog to explain to the user
            MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.no_wifi_no_mobile_title))
                .content(activity.getString(R.string.no_wifi_no_mobile_content))
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .show()
        }
    }

    /**
     * The message must exist and pass isUsable, otherwise nothing happens. Sheet and sheet-link
     * actions go through the lock check with no related category, category actions go through
     * openCategoryById, URL actions open in-app or natively, and search opens SearchFragment; any
     * other action does nothing.
     */
    fun openMessage(activity: AppActivity, messageId: String) {
        val realm = activity.realmManager
        // Sanity check
        val message = realm.messageDao.findMessage(messageId).findFirst()?.takeIf { isUsable(it) }
        // The message exists in database
        if (message != null) {
            val action = message.action
            if (action == Message.ACTION_SHEET || action == Message.ACTION_SHEET_LINK) {
                openSheetWithCode(activity, message.targetId, null)
            } else if (action == Message.ACTION_CATEGORY) {
                openCategoryById(activity, message.targetId)
            } else if (action == Message.ACTION_URL) {
                openUrl(activity, message.url, message.title, false, false)
            } else if (action == Message.ACTION_NATIVE_URL) {
                openUrl(
                    activity,
                    message.url,
                    message.title,
                    true,
                    false
                )
            } else if (action == Message.ACTION_SEARCH) {
                openSearch(activity)
            }
        }
    }

    fun openMessageDetail(activity: AppActivity, messageId: String) {
        replaceFragment(activity, MessageDetailFragment.newInstance(messageId), MessageDetailFragment.TAG)
    }

    fun showSharedImage(
        activity: AppActivity,
        messageImageUrl: String,
        imageView: ImageView,
        fragment: Fragment
    ) {
        // Acts only when InboxFragment or MessageDetailFragment is current; otherwise nothing
        // opens.
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        when (f) {
            is InboxFragment, is MessageDetailFragment -> {
                val fragmentDetailImage = MessageImageFragment.newInstance(messageImageUrl)

                // Fragment transitions are set only on API 21 and above: the image fragment fades
                // in, the calling fragment fades out, and DetailsTransition animates the shared
                // image both ways.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fragmentDetailImage.setSharedElementEnterTransition(DetailsTransition())
                    fragmentDetailImage.setEnterTransition(Fade())
                    fragment.setExitTransition(Fade())
                    fragmentDetailImage.setSharedElementReturnTransition(DetailsTransition())
                }
                val transaction = activity.supportFragmentManager.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // addSharedElement pairs imageView with the view named sharedImage in the new
                    // fragment so the image animates between them.
                    transaction.addSharedElement(imageView, "sharedImage")
                }
                // The image is added on top rather than replacing the list, so back returns to the
                // inbox or message detail as it was.
                transaction.add(R.id.fragment_container, fragmentDetailImage)
                    .addToBackStack(MessageImageFragment.TAG)
                    .commit()
            }
        }
    }

    /**
     * The id is handed to MapDetailFragment; replaceFragment keeps a current MapFragment
     * underneath for this one fragment type.
     */
    fun openDetail(activity: AppActivity, id: Long) {
        val fragment = MapDetailFragment.newInstance(id)
        replaceFragment(activity, fragment, MapDetailFragment.TAG)
    }

    fun showMapFragment(activity: AppActivity) {
        replaceFragment(activity, MapFragment(), MapFragment.TAG)
    }

    /**
     * path is a local file path; isFinance and title are forwarded to PdfFragment.
     */
    fun openPdf(activity: AppActivity, path: String, title: String, isFinance: Boolean) {
        replaceFragment(activity, PdfFragment.newInstance(path, isFinance, title), PdfFragment.TAG)
    }

    /**
     * Only the first list is considered, and the item screen opens only if that list's asset is
     * stored; otherwise nothing happens.
     */
    fun openSheetItem(
        activity: AppActivity,
        sheet: SheetContent,
        onRelatedTo: String?,
        hasRightIcon: Boolean
    ) {
        val list = sheet.lists.firstOrNull()
        if (list != null) {
            val realm = activity.realmManager
            if (findStoredAsset(realm.realm, Asset.TYPE_LIST, sheet.id, list.id).findFirst() != null) {
                replaceFragment(
                    activity,
                    SheetItemFragment.newInstance(sheet.id, onRelatedTo),
                    SheetItemFragment.TAG,
                    keepStack = hasRightIcon
                )
            }
        }
    }

    fun openNavigation(activity: AppActivity) {
        // Handle runtime location permission for API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the location permission is requested through
            // RequestCodes.LOCATION_PERMISSION; below that, permissions are granted at install, so
            // the check is skipped.
            requestLocationPermission(activity, RequestCodes.LOCATION_PERMISSION)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            hasLocationPermission(activity)
        ) {
            // Opens only if no NavigationFragment is already added, and closes the navigation
            // drawer afterwards.
            if (isFragmentAdded(activity.supportFragmentManager, NavigationFragment.TAG, popIfFound = false).not()) {
                replaceFragment(activity, NavigationFragment(), NavigationFragment.TAG)
                // Close the drawer if open
                val drawer = activity.findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT)

                drawer.closeDrawer(GravityCompat.START)
            }
        }
    }

    fun openSheetRoute(
        activity: AppActivity,
        sheet: SheetContent,
        onRelatedTo: String?,
        hasRightIcon: Boolean
    ) {
        // actionType is compared with ACTION_ROUTE_MAP ignoring case, both here and for the tag,
        // so fragment and tag always match; ACTION_ROUTE and any other value use RouteFragment.
        val f = if (sheet.actionType.equals(SheetContent.ACTION_ROUTE_MAP, ignoreCase = true)) {
            RouteMapFragment.newInstance(sheet.id, onRelatedTo)
        } else {
            RouteFragment.newInstance(sheet.id, onRelatedTo)
        }

        replaceFragment(
            activity, f,
            tag = if (sheet.actionType.equals(SheetContent.ACTION_ROUTE_MAP, ignoreCase = true)) {
                RouteMapFragment.TAG
            } else {
                RouteFragment.TAG
            },
            keepStack = hasRightIcon
        )
    }

    /**
     * Builds a subject such as "[Android - 2.1 (42)] (Model : Google Pixel, Version : 13, Build :
     * 668)" from appVersion, phoneId, deviceName and the OS release. The body repeats that
     * subject, adds a localized prompt on a new line, and is passed to sendEmail with the fixed
     * support address.
     */
    fun reportBug(activity: AppActivity) {
        // Close the drawer
        activity.findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT).closeDrawer(GravityCompat.START)
        // Default subject
        var subject = "[Android - " + activity.appConfig.appVersion + " (" + activity.appConfig.phoneId + ")]"
        // Add some more information
        subject += " (Model : " + deviceName() + ", Version : " + Build.VERSION.RELEASE + ", Build : 668)"
        var message = subject
        message += "\n" + activity.getString(R.string.debug_details_the_problem)

        val bug = activity.getString(R.string.report_bug)
        // Launch an email application
        sendEmail(activity, "support@helpdesk.example", bug, message)
    }

    /**
     * Does nothing when SettingsFragment is already added under its tag.
     */
    fun openSettings(activity: AppActivity) {
        if (isFragmentAdded(activity.supportFragmentManager, SettingsFragment.TAG, popIfFound = false).not()) {
            replaceFragment(activity, SettingsFragment(), SettingsFragment.TAG)
        }
    }

    /**
     * forceOpen true opens a new ProfileFragment even when one is already added.
     */
    fun openProfile(activity: AppActivity, forceOpen: Boolean) {
        if (forceOpen ||
            isFragmentAdded(activity.supportFragmentManager, ProfileFragment.TAG, popIfFound = false).not()
        ) {
            replaceFragment(activity, ProfileFragment(), ProfileFragment.TAG)
        }
    }

    /**
     * Any exception from building or starting the share chooser is swallowed; the drawer is closed
     * either way.
     */
    fun shareApp(activity: AppActivity) {
        try {
            ShareBuilder(activity)
                .chooserTitle(activity.getString(R.string.share_with))
                .subject("Sample Town")
                .text(activity.getString(R.string.i_recommand_you_this_application) + "\nhttp://link.example/app")
                .start()
        } catch (e: Exception) {
        }
        // Close the drawer if open
        activity.findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT).closeDrawer(GravityCompat.START)
    }

    fun openCurrentSheet(activity: AppActivity) {
        // Opens the first sheet returned by currentSheet() through the same lock check as any
        // other sheet; with no result, the drawer stays as it is.
        val sheet = activity.realmManager.sheetDao.currentSheet().findFirst()
        if (sheet != null) {
            // Close the drawer if open
            activity.findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT).closeDrawer(GravityCompat.START)
            openSheetWithCode(activity, sheet.id, null)
        }
    }

    /**
     * Main entry for opening a sheet by id; an unknown id does nothing. A sheet is locked when its
     * code is non-empty and it is not unlocked, and then a password dialog sends the entry to
     * checkSheetCode. checkCode true, passed after a correct entry, skips the dialog. Defaults are
     * a left-to-right slide and keepStack true, which openSheet passes into SheetFragment
     * arguments.
     */
    fun openSheetWithCode(
        activity: AppActivity,
        sheetId: String,
        onRelatedTo: String?,
        transition: Transition = Transition.FROM_LEFT_TO_RIGHT,
        hasRightIcon: Boolean = false,
        financeUrl: String? = null,
        keepStack: Boolean = true,
        checkCode: Boolean = false
    ) {
        val realm = activity.realmManager
        val realmSheet = realm.sheetDao.findSheet(sheetId)

        realmSheet?.let { sheet ->
            if (sheet.code.isNotEmpty() && !sheet.isUnlocked && !checkCode) {
                MaterialDialog.Builder(activity)
                    .title(activity.resources.getString(R.string.dialog_enter_code_title_sheet))
                    .content(activity.resources.getString(R.string.dialog_enter_code_content_sheet))
                    .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .negativeText(activity.resources.getString(android.R.string.cancel))
                    .cancelable(true)
                    .input(
                        activity.getString(R.string.code),
                        ""
                    ) { dialog, input ->
                        checkSheetCode(
                            activity,
                            sheetId,
                            onRelatedTo,
                            transition,
                            hasRightIcon,
                            financeUrl,
                            keepStack,
                            dialog,
                            input
                        )
                    }.show()
            } else {
                openSheet(activity, sheet, onRelatedTo, transition, hasRightIcon, financeUrl, keepStack)
            }
        }
    }

    /**
     * Dispatches on targetType: sheet targets open with the category id as onRelatedTo,
     * TYPE_CATEGORY and TYPE_GRID both open CategoryFragment, and category lists open
     * CategoriesFragment; other values do nothing. navigateToCategory calls this for scheduled
     * categories.
     */
    fun openCategoryTarget(activity: AppActivity, category: Category) {
        when (category.targetType) {
            Category.TYPE_SHEET -> openSheetWithCode(activity, category.targetSheetId, category.id)
            Category.TYPE_CATEGORY -> openCategoryFragment(activity, category)
            Category.TYPE_GRID -> openCategoryFragment(activity, category)
            Category.TYPE_CATEGORY_LIST -> openCategoryList(activity, category)
            else -> Unit
        }
    }

    fun navigateToCategory(activity: AppActivity, category: Category) {
        val realm = activity.realmManager

        // Statistic event
        if (category.status == ContentStatus.ACTIVE) {
            val categoryId = category.id
            realm.realm.executeTransaction {
                markCategoryOpened(categoryId, it)
            }
        }
        // Handle types here
        when (category.type) {
            Category.TYPE_LINK, Category.TYPE_NATIVE_LINK -> {
                // The category's sheet comes from findCategorySheet and must pass isUsable. Only
                // its first active link is opened, natively when the type equals TYPE_NATIVE_LINK
                // ignoring case; an unusable sheet or one without an active link opens nothing.
                val sheet = realm.sheetDao.findCategorySheet(
                    category,
                    null,
                    true,
                    true
                ).findFirst()
                if (sheet != null && isUsable(sheet)) {
                    // We get the first active link of the sheet
                    val link = sheet.links.firstOrNull { it.isActive }
                    link?.let {
                        openUrl(
                            activity,
                            it.url,
                            it.title,
                            category.type.equals(Category.TYPE_NATIVE_LINK, ignoreCase = true),
                            sheet.isFinance
                        )
                    }
                }
            }
            Category.TYPE_SHEET, Category.TYPE_SHEET_GROUP, Category.TYPE_SHEET_MENU -> {
                // The category id is passed as onRelatedTo so the sheet knows which category it
                // was opened from.
                openSheetWithCode(activity, category.sheetId, category.id)
            }

            Category.TYPE_CATEGORY, Category.TYPE_GALLERY, Category.TYPE_GRID, Category.TYPE_MAP,
            Category.TYPE_EVENTS -> {
                // Category that display a mapView
                if (category.isMapEnabled && category.hasLocations) {
                    openCategory(
                        activity,
                        category.id,
                        true,
                        category.titleIcon,
                        category.titleForeground
                    )
                } else {
                    openCategoryFragment(activity, category)
                }
            }
            Category.TYPE_CATEGORY_LIST -> {
                openCategoryList(activity, category)
            }
            Category.TYPE_FILE -> {
                // An empty sheetId becomes null and nothing opens. The file must be active and its
                // url must equal category.fileUrl exactly: of two active files, only the one whose
                // url matches opens.
                val fileSheetId = category.sheetId.takeIf { it.isNotEmpty() }

                if (fileSheetId != null) {
                    val fileSheet = realm.sheetDao.findSheet(fileSheetId)
                    fileSheet?.let { sheet ->
                        val file =
                            sheet.files.firstOrNull { it.isActive && it.url == category.fileUrl }
                        file?.let { fileContent ->
                            openSheetFile(activity, sheet, fileContent)
                        }
                    }
                }
            }
            Category.TYPE_SCHEDULED -> {
                val openDate = category.openDate
                // Since && binds tighter than ||, this reads as (ACTIVE and openDate later than
                // now) or PERMANENT, always with openDate non-null. Example: an ACTIVE category
                // whose openDate is later than now opens its target; an ACTIVE one with an earlier
                // date or a null date shows the unavailable screen.
                if (openDate != null &&
                    (category.status == ContentStatus.ACTIVE && openDate > Date() ||
                            category.status == ContentStatus.PERMANENT)
                ) {
                    openCategoryTarget(activity, category)
                } else {
                    AvailabilityManager.showUnavailable(activity, category)
                }
            }
            Category.TYPE_HADES_OFFERS, Category.TYPE_HADES_EVENTS -> {
                val hadesComId = activity.appConfig.hadesComId
                val hadesCatId = category.hadesCatId

                Timber.tag("Hades").d("hadesComId: $hadesComId, hadesCatId: $hadesCatId")
                // Needs hadesComId from the app config, hadesCatId on the category and ACTIVE
                // status; otherwise nothing opens and only the debug log line above is written.
                if (hadesComId != null && hadesCatId != null && category.status == ContentStatus.ACTIVE) {
                    val openDate = category.hadesOpenDate
                    // When hadesOpenDate is later than now, CategoryFragment opens directly and no
                    // request is made.
                    if (openDate != null && openDate > Date()) {
                        openCategoryFragment(activity, category)
                    } else {
                        val categoryId = category.id
                        // A new scope on the Main dispatcher is created for each call.
                        // awaitResponseResult suspends instead of blocking, so the non-cancelable
                        // progress dialog keeps animating while the request runs.
                        CoroutineScope(Dispatchers.Main).launch {
                            val dialog = MaterialDialog.Builder(activity)
                                .title(
                                    activity.getString(
                                        R.string.loading_of_x,
                                        category.name
                                    )
                                )
                                .content(R.string.pleas_wait)
                                .progress(true, 100)
                                .cancelable(false)
                                .show()
                            // The response triple is destructured to keep only the result, which
                            // is split again into the XML string and the error.
                            val (_, _, meta) = HadesOfferParser.request(
                                hadesComId,
                                hadesCatId
                            )
                                .awaitResponseResult(StringDeserializer(Charsets.UTF_8))
                            val (xml, error) = meta

                            // The dialog is dismissed before any outcome is checked, so every
                            // return path below leaves it closed.
                            dialog.dismiss()
                            if (error != null) {
                                toast(activity, R.string.error_when_downloading)
                                Timber.tag("Hades").e(error)
                                return@launch
                            }

                            if (xml == null) {
                                toast(activity, R.string.error_when_downloading)
                                return@launch
                            }

                            // A parse failure shows a fixed French toast, logs the message, and
                            // stores nothing.
                            val data = try {
                                HadesOfferParser.parse(activity, xml, category.hadesOptions)
                            } catch (e: Exception) {
                                // Display error message, to avoid silent error on our side
                                toastMessage(
                                    activity,
                                    "Les données reçus ne sont pas formattées correctement (en provenance d'Hades)"
                                )
                                Timber.tag("Hades").e(e.message ?: "Une erreur s'est produite lors du parse XML")
                                return@launch
                            }

                            // The Realm may have been closed while the coroutine was suspended, so
                            // this check is made before the write and again after it.
                            if (activity.realmManager.realm.isClosed) {
                                return@launch
                            }
                            // Copy to Realm
                            val phoneId = activity.appConfig.phoneId
                            // executeTransactionAwait runs the write on its own Realm instance and
                            // suspends until it commits; the offers are saved under phoneId and
                            // the category id.
                            activity.realmManager.realm.executeTransactionAwait { realm ->
                                RealmRepository(realm).sheetStore.saveHadesOffers(phoneId, data, categoryId)
                            }
                            if (activity.realmManager.realm.isClosed) {
                                return@launch
                            }
                            // The refresh lets this Realm see the committed offers. The category
                            // is then loaded again by id rather than reusing the earlier object,
                            // and opens only if it is found.
                            activity.realmManager.realm.refresh()
                            // Find Category to pass to openCategoryFragment
                            activity.realmManager.categoryDao.findCategory(categoryId)?.let {
                                openCategoryFragment(activity, it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the category list screen for the category id; openCategoryById skips the confirmation
     * step for this type.
     */
    fun openCategoryList(activity: AppActivity, category: Category) {
        replaceFragment(
            activity,
            CategoriesFragment.newInstance(category.id),
            CategoriesFragment.TAG
        )
    }

    fun openUrl(
        activity: AppActivity, possibleUrl: String, title: String, openNative: Boolean,
        isFinance: Boolean, reloadExisting: Boolean = false, newTab: Boolean = false
    ) {
        val url = possibleUrl.takeIf { it.isNotBlank() } ?: return

        /**
         * Compose intent for direct link to Facebook App
         */
        fun openFacebook() {
            val fbId = url.removePrefix("fb://")
            if (fbId.startsWith("profile/")) {
                ShareBuilder.openIntent(
                    activity,
                    facebookIntent(activity, fbId.removePrefix("profile/")),
                    false,
                    null
                )
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.feature_x_is_not_available, "Facebook"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Compose intent for direct link to Instagram App
         */
        fun openInstagram() {
            val instagramId = url.removePrefix("instagram://")
            if (instagramId.startsWith("user?username=")) {
                ShareBuilder.openIntent(
                    activity,
                    instagramIntent(activity, instagramId.removePrefix("user?username=")),
                    false,
                    null
                )
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.feature_x_is_not_available, "Instagram"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Send an email using the mailto: protocol.
         * Expected url : mailto:<recipient email>&subject=<y>&body=<z>
         */
        fun sendMail() {
            // The URL is split on &: for mailto:x&subject=Hi&body=Text the subject is Hi, the body
            // is Text and the first segment is the recipient. A missing subject or body becomes an
            // empty string, and values are not URL-decoded.
            val parts = url.split("&")
            val recipient = parts.firstOrNull()
            val subject = parts.firstOrNull { it.startsWith("subject=") }?.removePrefix("subject=") ?: ""
            val text = parts.firstOrNull { it.startsWith("body=") }?.removePrefix("body=") ?: ""

            if (recipient != null) {
                sendEmail(activity, recipient, subject, text)
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.feature_x_is_not_available, "Email"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Compose the intent for phone call
         * Expected url : tel:<phone>
         */
        fun callNumber() {
            // Only the tel: prefix is removed; the rest goes to PhoneHelper.call as it is.
            val finalPhone = url.removePrefix("tel:")
            PhoneHelper.call(activity, finalPhone)
        }

        // Build the final URL
        fun openWeb() {
            // We build the final url we are going to open
            var finalURL = when {
                url.startsWith("http://") or url.startsWith("https://") -> {
                    url
                }
                else -> {
                    "http://$url"
                }
            }
            // URLs of the platform host get parameters telling within which app we are browsing
            if (finalURL.contains("platform.example")) {
                // Platform URLs get tracking parameters, with ? as the separator when the URL has
                // no query yet and & when it does. The app name is URL-encoded, and native_browser
                // is 1 or 0 following openNative.
                val separator = if (!finalURL.contains("?")) "?" else "&"
                finalURL += "${separator}appname=" + URLEncoder.encode(
                    "Sample Town",
                    "UTF-8"
                ) + "&apptribe=sampletown" + "&native_browser=" + (if (openNative) "1" else "0")
            }
            // In-app display uses WebFragment with a title of Web when the given one is blank;
            // reloadExisting is forwarded to the fragment.
            if (!openNative) {
                replaceFragment(
                    activity,
                    WebFragment.newInstance(
                        finalURL,
                        title.takeIf { it.isNotBlank() } ?: "Web",
                        reloadExisting
                    ),
                    WebFragment.TAG
                )
            } else {
                // The native path sends an ACTION_VIEW intent. Any exception, such as
                // ActivityNotFoundException when no app handles the URL, is ignored and the user
                // sees no feedback.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalURL))
                    activity.startActivity(intent)
                } catch (exception: Exception) {
                }
            }
        }

        // Handle deep links for direct intents to reference
        when {
            url.startsWith("fb://") -> {
                openFacebook()
            }
            url.startsWith("instagram://") -> {
                openInstagram()
            }
            url.startsWith("mailto:") -> {
                sendMail()
            }
            url.startsWith("tel:") -> {
                callNumber()
            }
            else -> {
                openWeb()
            }
        }
    }

    fun openSearch(activity: AppActivity) {
        // Does nothing when SearchFragment is already current; the drawer is closed only when the
        // search actually opens.
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Prevent stacking of the same fragment
        if (f !is SearchFragment) {
            replaceFragment(activity, SearchFragment(), SearchFragment.TAG)
            // Close the drawer if open
            activity.findViewById<DrawerLayout>(AppResourceIds.DRAWER_LAYOUT).closeDrawer(GravityCompat.START)
        }
    }

    fun openSheetSubset(
        activity: AppActivity,
        sheetId: String,
        query: String?,
        subsetMaxNumberOfResults: Int
    ) {
        // Query and result limit are forwarded unchanged to SheetSubsetFragment.
        replaceFragment(
            activity,
            SheetSubsetFragment.newInstance(sheetId, query, subsetMaxNumberOfResults),
            SheetSubsetFragment.TAG
        )
    }

    /**
     * Every call pushes one back-stack entry named by tag. It returns at once if the activity is
     * finishing, and hides the keyboard. With keepStack, a current SheetFragment or ModuleFragment
     * is popped synchronously first, which is why current is read only after the pop.
     * commitAllowingStateLoss lets the commit run after onSaveInstanceState without throwing, at
     * the cost that this transaction can be lost on state restore.
     */
    fun replaceFragment(
        activity: AppActivity,
        newFragment: Fragment,
        tag: String,
        transition: Transition = Transition.FROM_LEFT_TO_RIGHT,
        keepStack: Boolean = false
    ) {
        if (activity.isFinishing) return
        hideKeyboard(activity)
        // A sheet or module fragment currently shown is popped first
        if (keepStack) {
            // Example: with a SheetFragment current and keepStack true, that sheet is popped
            // first, so back from the new fragment returns to whatever was shown before the sheet.
            val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (f is SheetFragment || f is ModuleFragment) {
                activity.supportFragmentManager.popBackStackImmediate()
            }
        }
        val current = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

        val transaction = activity.supportFragmentManager.beginTransaction()

        when (transition) {
            // setCustomAnimations takes enter, exit, popEnter and popExit in that order;
            // FROM_RIGHT_TO_LEFT swaps the two slide sets used by FROM_LEFT_TO_RIGHT.
            Transition.FROM_LEFT_TO_RIGHT ->
                transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit
                )
            Transition.FROM_RIGHT_TO_LEFT ->
                transaction.setCustomAnimations(
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit,
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit
                )
            Transition.FROM_BOTTOM_TO_TOP ->
                transaction.setCustomAnimations(
                    R.anim.fragment_slide_up_enter, 0,
                    0, R.anim.fragment_slide_down_exit
                )
        }

        // These fragments stay underneath the new one instead of being replaced
        if (current is InboxFragment || current is CategoryFragment ||
            current is CategoriesFragment || current is ProfileFragment || current is SheetFragment ||
            current is CategoryMapFragment || current is MapFragment && newFragment is MapDetailFragment ||
            current is WelcomeFragment && newFragment is SettingsFragment
        ) {
            // add leaves the current fragment and its state under the new one: going from
            // CategoryFragment to a sheet and pressing back shows the category without recreating
            // it. A current MapFragment is kept only for MapDetailFragment and WelcomeFragment
            // only for SettingsFragment, because && binds tighter than ||.
            transaction.add(R.id.fragment_container, newFragment, tag)
        } else {
            transaction.replace(R.id.fragment_container, newFragment, tag)
        }
        transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Dispatches sheets whose isAction is set, by actionType; action types not listed below do
     * nothing.
     */
    fun openSheetAction(
        activity: AppActivity,
        sheet: SheetContent,
        onRelatedTo: String?,
        hasRightIcon: Boolean
    ) {
        when (sheet.actionType) {
            SheetContent.ACTION_CATALOG -> {
                // Fetch the catalog when the sheet has no items yet, else open its own items
                if (sheet.catalogItems.isEmpty()) {
                    val sheetId = sheet.id
                    CatalogHelper.fetch(
                        activity.realmManager,
                        sheetId,
                        1,
                        emptyList(),
                        {
                            val catalog =
                                activity.realmManager.catalogDao.findCatalog(sheetId, null).findFirst()
                            if (catalog != null) {
                                CatalogHelper.open(activity, catalog, 1)
                            }
                        },
                        null
                    )
                } else {
                    CatalogHelper.open(activity, Catalog(sheet.id, null, sheet.title, sheet.catalogItems), 1)
                }
            }

            SheetContent.ACTION_URL -> {
                // The sheet's own url, urlTitle and openNative settings decide how openUrl shows
                // it.
                openUrl(
                    activity,
                    sheet.url,
                    sheet.urlTitle,
                    sheet.openNative,
                    sheet.isFinance
                )
            }
            SheetContent.ACTION_PHONE -> {
                val phone = sheet.phone
                // Shows the number as the dialog title and dials only after the positive button is
                // pressed.
                MaterialDialog.Builder(activity)
                    .title(phone)
                    .content(activity.getString(R.string.dialog_phone_call))
                    .positiveText(android.R.string.yes)
                    .onPositive { dialog, index ->
                        callPhone(activity, phone, dialog, index)
                    }
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .show()
            }
            SheetContent.ACTION_EMAIL -> {
                // The email opens with an empty subject and the sheet's emailBody as the text.
                sendEmail(activity, sheet.email, "", sheet.emailBody)
            }
            SheetContent.ACTION_ROUTE_MAP, SheetContent.ACTION_ROUTE, SheetContent.ACTION_LIST,
            SheetContent.ACTION_ITEM -> {
                val type = sheet.actionType

                // Route and route-map actions both go to openSheetRoute, which picks the fragment
                // itself; list and item actions open only if their list assets are stored.
                if (type == SheetContent.ACTION_ROUTE_MAP || type == SheetContent.ACTION_ROUTE) {
                    openSheetRoute(activity, sheet, onRelatedTo, hasRightIcon)
                } else if (type == SheetContent.ACTION_LIST) {
                    openSheetList(activity, sheet, onRelatedTo, hasRightIcon)
                } else if (type == SheetContent.ACTION_ITEM) {
                    openSheetItem(activity, sheet, onRelatedTo, hasRightIcon)
                }
            }
            SheetContent.ACTION_DOCUMENT -> {
                openSheetDocument(activity, sheet)
            }
            SheetContent.ACTION_FORM -> {
                // A formId of 0 opens nothing.
                if (sheet.formId != 0L) {
                    showForm(activity, sheet.formId)
                }
            }
            SheetContent.ACTION_CATEGORY -> {
                // A null categoryId opens nothing; otherwise the category goes through the same
                // lock and confirmation checks as any other category.
                sheet.categoryId?.let { categoryId ->
                    openCategoryById(activity, categoryId)
                }
            }
            SheetContent.ACTION_SELFIE -> {
                // If Selfie AddOn is installed and available, we open it with an Intent
                try {
                    // The activity class is loaded by name at runtime; if it is not in the app,
                    // Class.forName throws ClassNotFoundException, which is caught and logged.
                    val intent = Intent(
                        activity,
                        Class.forName("com.mirivia.app720.selfie.SelfieActivity")
                    )
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // The add-on is not available
                    Timber.tag("selfie").e(e)
                }
            }
        }
    }

    /**
     * If the model already starts with the manufacturer, only the model is used: Google and Google
     * Pixel give Google Pixel, while samsung and SM-G960F give Samsung SM-G960F. capitalize
     * uppercases only the first character.
     */
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    /**
     * An unknown id does nothing. Checks run in order: a set code on a category that is not
     * unlocked shows the code dialog unless checkCode is true; then needsConfirmation shows a
     * confirmation, except for category-list types; only after both does navigateToCategory run.
     */
    fun openCategoryById(activity: AppActivity, categoryId: String, checkCode: Boolean = false) {
        val realm = activity.realmManager
        val category = realm.categoryDao.findCategory(categoryId)

        if (category != null) {
            if (category.code
                    .isNotEmpty() && !category.isUnlocked && !checkCode
            ) {
                CategoryDialogHelper.showCodeDialog(activity, category.id, category.code)
            } else if (category.needsConfirmation && !category.type
                    .equals(Category.TYPE_CATEGORY_LIST, ignoreCase = true)
            ) {
                CategoryDialogHelper.showConfirmation(activity, category)
            } else {
                navigateToCategory(activity, category)
            }
        }
    }

    fun openInbox(activity: AppActivity) {
        // Does nothing when InboxFragment is already current, so the inbox is not stacked twice.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is InboxFragment) {
            replaceFragment(activity, InboxFragment(), InboxFragment.TAG)
        }
    }

    fun openContact(activity: AppActivity) {
        // Opens a new ContactFragment on every call; unlike the inbox and search, no duplicate
        // check is made.
        replaceFragment(activity, ContactFragment(), ContactFragment.TAG)
    }

    fun openHistory(activity: AppActivity) {
        // Same duplicate guard as openSearch, based on the current fragment's type.
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Prevent stacking of the same fragment
        if (f !is HistoryFragment) {
            replaceFragment(activity, HistoryFragment(), HistoryFragment.TAG)
        }
    }

    fun openSearchResults(activity: AppActivity) {
        // Does nothing when a SearchResultsFragment is already added under its tag.
        if (isFragmentAdded(activity.supportFragmentManager, SearchResultsFragment.TAG, popIfFound = false).not()) {
            replaceFragment(activity, SearchResultsFragment(), SearchResultsFragment.TAG)
        }
    }

    fun openNewsItem(activity: AppActivity, newsItemId: Long) {
        // Opens only when accounts are enabled in the app config; otherwise the call does nothing.
        if (activity.appConfig.isAccountEnabled) {
            replaceFragment(activity, NewsItemFragment.newInstance(newsItemId), NewsItemFragment.TAG)
        }
    }

    fun openWelcome(activity: AppActivity) {
        // Needs accounts enabled and no WelcomeFragment already added under its tag.
        if (activity.appConfig.isAccountEnabled) {
            if (isFragmentAdded(activity.supportFragmentManager, WelcomeFragment.TAG, popIfFound = false).not()) {
                replaceFragment(activity, WelcomeFragment(), WelcomeFragment.TAG)
            }
        }
    }

    fun openAddressForm(
        activity: AppActivity, orderId: Long, street: String, street2: String,
        postalCode: String, locality: String, country: String, phoneNumber: String, lastName: String,
        firstName: String
    ) {
        // Opens only when accounts are enabled; every address field is forwarded in the order
        // newInstance expects.
        if (activity.appConfig.isAccountEnabled) {
            replaceFragment(
                activity,
                AddressFormFragment.newInstance(
                    orderId,
                    street,
                    street2,
                    postalCode,
                    locality,
                    country,
                    phoneNumber,
                    lastName,
                    firstName
                ),
                AddressFormFragment.TAG
            )
        }
    }

    fun showPubDialog(activity: AppActivity, id: Long) {
        // An unknown ad id does nothing. Sheet, category and URL actions reuse the navigation
        // above with empty titles and no related category, and image ads show a fullscreen dialog.
        val ad = activity.realmManager.adDao.findAd(id)
        ad?.let {
            when (it.action) {
                Ad.ACTION_SHEET, Ad.ACTION_SHEET_LINK -> {
                    val sheetId = it.targetId
                    openSheetWithCode(activity, sheetId, null)
                }
                Ad.ACTION_CATEGORY -> {
                    val categoryId = it.targetId
                    openCategoryById(activity, categoryId)
                }
                Ad.ACTION_URL -> {
                    val url = it.url
                    openUrl(activity, url, "", false, false)
                }
                Ad.ACTION_NATIVE_URL -> {
                    val url = it.url
                    openUrl(activity, url, "", true, false)
                }
                Ad.ACTION_IMAGE -> {
                    val dialogView =
                        LayoutInflater.from(activity).inflate(R.layout.fragment_image_pub, null)
                    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    val image = dialogView.findViewById<ImageView>(R.id.imageView_image)
                    val closeButton = dialogView.findViewById<ImageView>(R.id.clear)
                    closeButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.app360_uiclosefullscreen
                        )
                    )
                    // The close button cancels the dialog, which removes the fullscreen image.
                    closeButton.setOnClickListener {
                        dialog.cancel()
                    }

                    // The stored TYPE_AD asset, keyed by the ad id as a string and assetId, is
                    // preferred. imageUrl is loaded instead when there is no asset, its path is
                    // empty, or the file is missing. centerInside().fit() scales the image inside
                    // the view bounds once the view is measured.
                    val realm = activity.realmManager
                    val asset =
                        findStoredAsset(realm.realm, Asset.TYPE_AD, it.id.toString(), it.assetId).findFirst()
                    if (asset != null && asset.localPath.isNotEmpty()) {
                        val file = File(asset.localPath)
                        if (file.exists()) {
                            Picasso.get()
                                .load(file).centerInside().fit().into(image)
                        } else {
                            Picasso.get().load(it.imageUrl).centerInside().fit().into(image)
                        }
                    } else {
                        Picasso.get()
                            .load(it.imageUrl).centerInside().fit().into(image)
                    }

                    dialog.setContentView(dialogView)
                    dialog.show()
                }
            }
        }
    }
}
