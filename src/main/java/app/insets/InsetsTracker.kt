package app.insets

import androidx.core.graphics.Insets

/** The last insets seen for a window, and the targets told when they change. */
class InsetsTracker {
    val mListeners = ArrayList<InsetsTarget>()
    var mSystemInsets: Insets = Insets.NONE
    var mImeInsets: Insets = Insets.NONE
}
