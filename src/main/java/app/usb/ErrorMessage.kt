package app.usb

import io.flutter.plugin.common.MethodChannel

/** Answers a USB print that threw with the exception's message. */
class ErrorMessage(
    private val callback: MethodChannel.Result,
    private val exception: Exception,
    private val kind: Int,
) : Runnable {
    override fun run() {
        callback.error("USB_PRINT", exception.message, null)
    }
}
