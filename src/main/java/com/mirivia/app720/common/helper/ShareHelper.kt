/*
 * Shares a sheet through the system share sheet, with its stored images, its attachments and, when
 * it has exactly one technical sheet, a downloaded PDF. bindShareButton shows or hides the
 * floating button and wires its click to a bounce animation, then to shareTechnicalSheet.
 * shareTechnicalSheet looks the sheet up by id and may download the PDF into the cache directory
 * behind a progress dialog. It then hands off to shareSheet with the PDF's content URI, or with
 * null. shareSheet turns stored document paths into FileProvider URIs and passes everything to
 * ShareBuilder.
 */
package com.mirivia.app720.common.helper

import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.util.ShareBuilder
import com.mirivia.app720.utils.helpers.toastMessage
import com.mirivia.larocheenardenne.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.Fuel
import lib.core.data.models.SheetContent
import lib.core.data.models.SheetDocument
import data.local.realm.query.SheetQueries
import java.io.File

object ShareHelper {

    fun bindShareButton(
        button: FloatingActionButton,
        activity: AppActivity,
        show: Boolean,
        sheetId: String,
        author: String?
    ) {
        if (show) {
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                animateAndShare(button, activity, sheetId, author)
            }
        } else {
            button.visibility = View.GONE
        }
    }

    private fun animateAndShare(
        button: FloatingActionButton,
        activity: AppActivity,
        sheetId: String,
        author: String?
    ) {
        // The 300 ms bounce is not awaited, so sharing starts in the same call while the animation
        // plays.
        YoYo.with(Techniques.BounceIn).duration(300).playOn(button)
        shareTechnicalSheet(activity, sheetId, author)
    }

    fun shareTechnicalSheet(activity: AppActivity, sheetId: String, author: String?) {
        // An unknown id ends the call silently, with no message shown.
        val sheet = activity.realmManager.sheetDao.findSheet(sheetId) ?: return
        // A single technical sheet is downloaded first and shared along with the sheet
        if (sheet.technicalFileUrl != null && sheet.technicalSheets.size == 1) {
            val techFile = sheet.technicalSheets[0]!!
            val progress = MaterialDialog.Builder(activity).content(R.string.pleas_wait).progress(true, 100).cancelable(true).show()
            // The sheet title, its path separators replaced, is part of the temp file name in the
            // cache directory; the fixed prefix keeps it long enough for createTempFile.
            val target = File.createTempFile("ficheTechnique_" + sheet.title.replace(File.separatorChar, '_') + "_", ".pdf", activity.cacheDir)
            // The author, if any, is URL-encoded into a client_data query parameter; author "A B"
            // gives techFile.url + "?client_data=A%20B".
            val url = techFile.url + if (author != null) "?client_data=${Uri.encode(author)}" else ""
            Fuel.download(url)
                .fileDestination { _, _ -> target }
                .response { _, _, result ->
                    progress?.dismiss()
                    // The dialog is dismissed before either branch, so it closes on success and on
                    // failure alike.
                    when (result) {
                        is Result.Success -> {
                            // The sheet is looked up again by id inside the callback instead of
                            // reusing the earlier one; if it is gone by then, nothing is shared
                            // and no message is shown.
                            val sheetRefreshed = activity.realmManager.sheetDao.findSheet(sheetId)
                            if (sheetRefreshed != null) {
                                val uri = FileProvider.getUriForFile(
                                    activity,
                                    "com.mirivia.larocheenardenne.fileprovider", target
                                )
                                shareSheet(activity, sheetRefreshed, uri)
                            }
                        }
                        is Result.Failure -> {

                            // On failure only this fixed message is shown and nothing is shared.
                            toastMessage(
                                activity,
                                "Le téléchargement de la fiche technique a échoué"
                            )
                        }
                    }
                }
        } else {
            // With no technical file URL, or with zero or several technical sheets, the sheet is
            // shared without a PDF.
            shareSheet(activity, sheet, null)
        }
    }

    fun shareSheet(
        activity: AppActivity,
        sheet: SheetContent,
        pdfFile: Uri?
    ) {

        val images = ArrayList<Uri>()
        val docs = ArrayList<Uri>()

        // The image documents to look up depend on the sheet type
        val imageType =
            if (sheet.sheetType == SheetContent.firstAlternateImageSheetType() || sheet.sheetType == SheetContent.secondAlternateImageSheetType() || sheet.sheetType == SheetContent.thirdAlternateImageSheetType()) {
                SheetDocument.alternateImageType()
            } else {
                SheetDocument.defaultImageType()
            }

        // Only the first 12 media entries are considered: with 15 media at most 12 images are
        // attached, and fewer if some documents are not found locally.
        for (sheetMedia in sheet.medias.take(12)) {
            val doc = SheetQueries.findDocument(
                activity.realmManager.realm,
                imageType,
                sheet.id,
                sheetMedia.documentId
            ).findFirst()
            if (doc != null) {
                val uri = FileProvider.getUriForFile(
                    activity,
                    "com.mirivia.larocheenardenne.fileprovider", File(doc.path)
                )
                images.add(uri)
            }
        }
        // Null attachment entries are skipped, and attachments whose document is not found are
        // left out, as with images.
        for (media in sheet.attachments.filterNotNull()) {
            val doc = SheetQueries.findDocument(
                activity.realmManager.realm,
                SheetDocument.attachmentType(),
                sheet.id,
                media.documentId
            ).findFirst()
            if (doc != null) {
                val uri = FileProvider.getUriForFile(
                    activity,
                    "com.mirivia.larocheenardenne.fileprovider", File(doc.path)
                )
                docs.add(uri)
            }
        }
        // The downloaded PDF goes last in the attachment list, after the stored attachments.
        if (pdfFile != null) {
            docs.add(pdfFile)
        }

        // Any exception while building or starting the share, including one from the HTML-to-text
        // conversion, ends in a generic toast instead of propagating.
        try {
            ShareBuilder(activity)
                .chooserTitle(activity.getString(R.string.share_with))
                .subject(sheet.title)
                .text(HtmlCompat.fromHtml(sheet.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                .images(images)
                .attachments(docs)
                .start()
        } catch (e: Exception) {
            toastMessage(activity, activity.getString(R.string.an_error_has_occurred))
        }
    }
}
