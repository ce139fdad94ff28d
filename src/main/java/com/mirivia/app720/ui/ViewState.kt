/*
 * A sealed screen state that is either Loading, with a message and an optional progress value, or
 * Error, with the exception plus a title and message to show.
 */
package com.mirivia.app720.ui

/** What a screen shows: a loading message (with an optional 0..100 progress) or an error. */
sealed class ViewState<T> {
    class Loading<T>(val message: String, val progress: Int? = null) : ViewState<T>()
    class Error<T>(val exception: Exception, val title: String, val message: String) : ViewState<T>()
}
