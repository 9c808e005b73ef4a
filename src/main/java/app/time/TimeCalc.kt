package app.time

object TimeCalc {
    /** Longest wait after a USB print, so that a large print can't hold the interface for long. */
    private const val MAX_DELAY_MS = 1500L

    @JvmStatic
    fun delayFor(ms: Long): Long = ms.coerceIn(0L, MAX_DELAY_MS)
}
