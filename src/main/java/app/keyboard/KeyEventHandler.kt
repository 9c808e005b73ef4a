package app.keyboard

/** Told whether the framework handled a key event. */
fun interface KeyEventHandler {
    fun onResult(handled: Boolean)
}
