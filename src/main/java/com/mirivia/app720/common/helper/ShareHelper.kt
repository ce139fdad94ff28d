package com.mirivia.app720.common.helper

import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import c.h.l.b_2
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.util.ShareIntentBuilder
import com.mirivia.app720.text.DeviceUtils
import com.mirivia.larocheenardenne.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import d.a.a.f_2
import d.d.b.a.a
import data.local.realm.model.SheetContent
import data.local.realm.model.SheetDocument
import data.local.realm.query.SheetQueries
import kotlin.r.m
import java.io.File

object ShareHelper {

    /**
     * Hidden buttons use GONE, so they take no layout space; the click listener is set only when
     * shown.
     */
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
        // The 300 ms bounce does not delay the share, which starts right away.
        YoYo.with(Techniques.BounceIn).duration(300).playOn(button)
        shareTechnicalSheet(activity, sheetId, author)
    }

    fun shareTechnicalSheet(activity: AppActivity, sheetId: String, author: String?) {
        // An unknown sheetId shares nothing and gives no feedback.
        val sheet = activity.database.sheets.findSheet(sheetId) ?: return
        // A single technical sheet is downloaded first and shared along with the sheet
        if (sheet.technicalFileUrl != null && sheet.technicalSheets.size == 1) {
            val techFile = sheet.technicalSheets[0]!!
            val progress = f_2.e_2(activity).d(R.string.pleas_wait).z(true, 100).b(true).B()
            // The sheet title is part of the temp file name in the cache directory; the fixed
            // prefix keeps it long enough for createTempFile.
            val target = File.createTempFile("ficheTechnique_" + sheet.title + "_", ".pdf", activity.cacheDir)
            // The author is sent as client_data only when present.
            val url = techFile.url + if (author != null) "?client_data=$author" else ""
            a.b.download(url)
                .C { _, _ -> target }
                .response { _, _, result ->
                    progress?.dismiss()
                    when (result) {
                        is Result.Success -> {
                            // The sheet is looked up again by id once the download ends; if it is
                            // gone by then, nothing is shared.
                            val sheetRefreshed = activity.database.sheets.findSheet(sheetId)
                            if (sheetRefreshed != null) {
                                val uri = FileProvider.getUriForFile(
                                    activity,
                                    "com.mirivia.larocheenardenne.fileprovider", File(target.path)
                                )
                                shareSheet(activity, sheetRefreshed, uri)
                            }
                        }
                        is Result.Failure -> {

                            DeviceUtils.showToast(
                                activity,
                                "Le téléchargement de la fiche technique a échoué"
                            )
                        }
                    }
                }
        } else {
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
            if (sheet.type == SheetContent.firstAlternateImageSheetType() || sheet.type == SheetContent.secondAlternateImageSheetType() || sheet.type == SheetContent.thirdAlternateImageSheetType()) {
                SheetDocument.alternateImageType()
            } else {
                SheetDocument.defaultImageType()
            }

        // At most the first 12 medias are attached.
        for (sheetMedia in sheet.medias.take(12)) {
            val doc = SheetQueries.findDocument(
                activity.database.realm,
                imageType,
                sheet.sheetId,
                sheetMedia.documentId
            ).x()
            // Medias without a stored document are skipped.
            if (doc != null) {
                val uri = FileProvider.getUriForFile(
                    activity,
                    "com.mirivia.larocheenardenne.fileprovider", File(doc.path)
                )
                images.add(uri)
            }
        }
        for (media in m.R(sheet.attachments)) {
            val doc = SheetQueries.findDocument(
                activity.database.realm,
                SheetDocument.attachmentType(),
                sheet.sheetId,
                media.documentId
            ).x()
            if (doc != null) {
                val uri = FileProvider.getUriForFile(
                    activity,
                    "com.mirivia.larocheenardenne.fileprovider", File(doc.path)
                )
                docs.add(uri)
            }
        }
        // The downloaded PDF goes after the other attachments.
        if (pdfFile != null) {
            docs.add(pdfFile)
        }

        try {
            ShareIntentBuilder(activity)
                .chooserTitle(activity.getString(R.string.share_with))
                .subject(sheet.title)
                .text(b_2.a(sheet.description, 0).toString())
                .images(images)
                .attachments(docs)
                .share()
        } catch (e: Exception) {
        }
    }
}
