/*
 * Contract for screens that supply the toolbar title and report whether to reload.
 */
package com.mirivia.app720.app.screen

/** A screen that gives the toolbar title and says whether it must reload. */
interface TitledScreen {
    fun getTitle(): String
    fun needsReloadState(): Boolean
}
