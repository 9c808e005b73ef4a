package app.insets

import androidx.core.graphics.Insets

/** Receives a window's insets from ChannelAdapter when they change. */
abstract class InsetsTarget {
    var systemInsets: Insets = Insets.NONE
    var imeInsets: Insets = Insets.NONE

    abstract fun notifyChanged()
}
