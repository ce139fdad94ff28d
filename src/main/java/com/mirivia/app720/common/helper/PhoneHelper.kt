/*
 * Opens the dialer with the number filled in. ACTION_DIAL needs no call permission, and the user
 * still has to place the call.
 */
package com.mirivia.app720.common.helper

import android.content.Intent
import android.net.Uri
import com.mirivia.app720.app.AppActivity

object PhoneHelper {
    /** Opens the dialer with [phone]; nothing happens when no app can dial. */
    fun call(activity: AppActivity, phone: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        } catch (e: Exception) {
        }
    }
}
