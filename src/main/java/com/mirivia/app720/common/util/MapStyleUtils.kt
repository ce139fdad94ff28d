/*
 * Clamps the configured map style into 0..3, so 7 becomes 3 and -1 becomes 0.
 */
package com.mirivia.app720.common.util

import lib.core.data.models.ConfigModel

object MapStyleUtils {
    /** The map type index the app config asks for (0: normal, 1: terrain, 2: satellite, 3: hybrid). */
    fun getMapStyleIndex(config: ConfigModel): Int = config.mapStyle.coerceIn(0, 3)
}
