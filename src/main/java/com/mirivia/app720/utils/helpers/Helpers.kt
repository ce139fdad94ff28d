/*
 * Small stateless Android helpers that screens call directly: text normalisation, dp to pixel
 * conversion, dial and mail intents, long toasts, closing the keyboard, fragment, network and
 * location permission checks. None of them keep state. The Activity-taking ones must be called
 * while that activity can start activities or request permissions.
 */
package com.mirivia.app720.utils.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import java.text.Normalizer

/** The text without accents (combining marks removed after NFD). */
fun normalizeText(text: CharSequence): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

/**
 * Adds 0.5 before truncating, so the result is rounded: 10 dp at density 2.75 gives 27.5 + 0.5 =
 * 28.0, which becomes 28 px.
 */
fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

fun dialPhone(activity: Activity, phoneNumber: String) {
    // ACTION_DIAL only opens the dialer with the number filled in, so the user still has to press
    // call.
    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
}

fun sendEmail(activity: Activity, to: String, subject: String, body: String) {
    // The prefix is removed first so that an address already given as "mailto:x" does not become
    // "mailto:mailto:x".
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to.removePrefix("mailto:")))
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
    // Wrapping the intent in a chooser titled with the subject lets the user pick the mail app
    // each time.
    activity.startActivity(Intent.createChooser(intent, subject))
}

/**
 * Both toast helpers use LENGTH_LONG; this one takes a string resource id, while toastMessage
 * takes ready-made text.
 */
fun toast(context: Context, @StringRes message: Int) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

fun toastMessage(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

fun hideKeyboard(activity: Activity) {
    // With nothing focused there is no window token to pass, so the function returns without
    // touching the keyboard.
    val view = activity.currentFocus ?: return
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/** True when the fragment with this tag is added (not only kept on the back stack); every caller passes popIfFound = false. */
@Suppress("UNUSED_PARAMETER")
fun isFragmentAdded(fm: FragmentManager, tag: String, popIfFound: Boolean): Boolean = fm.findFragmentByTag(tag)?.isAdded == true

/**
 * Returns true only when an active network exists and reports itself connected; with no active
 * network the safe call yields null, which is not true, so the result is false.
 */
@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/**
 * Only fine location is checked, so a user who granted just coarse location counts as not granted.
 */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

fun requestLocationPermission(activity: Activity, requestCode: Int) {
    // When the permission is already granted, no request is made, so the activity gets no
    // permission result callback for this request code.
    if (!hasLocationPermission(activity)) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    }
}
