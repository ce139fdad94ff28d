/*
 * Gives shared names to the view ids of the drawer, the title and the map-type control.
 */
package com.mirivia.app720

import com.mirivia.larocheenardenne.R

/** Ids of views that several screens look up. */
object AppResourceIds {
    val DRAWER_LAYOUT = R.id.drawer_layout
    val textViewTitle = R.id.title
    val mapTypeLayout = R.id.mapTypeLayout
    val mapTypeIcon = R.id.mapTypeIcon
}
