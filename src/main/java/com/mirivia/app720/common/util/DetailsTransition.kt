/*
 * One transition set that animates bounds, view transform and image matrix together, so position,
 * scale and image cropping move as one.
 */
package com.mirivia.app720.common.util

import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.TransitionSet

/** Shared-element transition for an image moving into its detail screen. */
class DetailsTransition : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds()).addTransition(ChangeTransform()).addTransition(ChangeImageTransform())
    }
}
