// Stand-in for Google Maps' TileOverlayOptions, TileOverlay, TileProvider and UrlTileProvider (model); no tile is fetched.
package com.google.android.gms.maps.model

import java.net.URL

interface TileProvider

/** Gives each tile's URL; null means no tile at that place and zoom. */
abstract class UrlTileProvider(val width: Int, val height: Int) : TileProvider {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?
}

class TileOverlayOptions {
    var tileProvider: TileProvider? = null
        private set

    fun tileProvider(tileProvider: TileProvider) = apply { this.tileProvider = tileProvider }
}

class TileOverlay internal constructor(val tileProvider: TileProvider?)
