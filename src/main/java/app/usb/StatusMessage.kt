/*
 * Turns the status PrintEscPosTask reached into the single reply the Dart side gets: success true
 * for 2, otherwise a channel error whose code names the failing step.
 */
package app.usb

import io.flutter.plugin.common.MethodChannel

/** Answers a USB print with the status PrintEscPosTask reached; 2 means all data was written. */
class StatusMessage(
    private val callback: MethodChannel.Result,
    private val code: Int,
) : Runnable {
    override fun run() {
        // UsbTest expects USB_NOT_FOUND, USB_PERMISSION and USB_ENDPOINT from these branches.
        when (code) {
            2 -> callback.success(true)
            7 -> callback.error("USB_NOT_FOUND", "USB device not found", null)
            8 -> callback.error("USB_PERMISSION", "USB permission not granted", null)
            9 -> callback.error("USB_OPEN", "Could not open USB device", null)
            0 -> callback.error("USB_ENDPOINT", "No bulk OUT endpoint found", null)
            1 -> callback.error("USB_CLAIM", "Could not claim USB interface", null)
        }
    }
}
