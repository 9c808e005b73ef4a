/*
 * Sends a byte array to a USB device with one bulk transfer and reports the outcome through a
 * MethodChannel result. run finds the device, checks permission, opens it, picks an endpoint,
 * claims its interface, writes, then sleeps before releasing and closing. Every outcome is posted
 * to activity.mainHandler as a StatusMessage or ErrorMessage wrapping callback.
 */
package app.usb

import io.flutter.plugin.common.MethodChannel
import app.time.TimeCalc
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.util.Log
import com.zaldeTra.billtez.MainActivity

/** Raw ESC/POS bulk write on the **OUT** endpoint */
class PrintEscPosTask(
    private val activity: MainActivity,
    private val vendorId: Int,
    private val productId: Int,
    private val deviceName: String?,
    private val data: ByteArray,
    private val callback: MethodChannel.Result,
) : Runnable {

    override fun run() {
        try {

            val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
            val dev = MainActivity.findUsbDevice(usbManager, vendorId, productId, deviceName)
            if (dev == null) {
                activity.mainHandler.post(StatusMessage(callback, 7 /* device not found */))
                return
            }

            if (!usbManager.hasPermission(dev)) {
                activity.mainHandler.post(StatusMessage(callback, 8 /* device permission not granted */))
                return
            }

            val conn = usbManager.openDevice(dev)
            if (conn == null) {
                activity.mainHandler.post(StatusMessage(callback, 9 /* device could not be opened */))
                return
            }

            // Interfaces and endpoints are scanned in index order, and the lazy sequence stops at
            // the first bulk endpoint pointing OUT, paired with its interface.
            val selected = (0 until dev.interfaceCount)
                .asSequence()
                .flatMap { idx ->
                    val intf = dev.getInterface(idx)
                    (0 until intf.endpointCount)
                        .asSequence()
                        .map { intf to intf.getEndpoint(it) }
                }
                .firstOrNull { (_, ep) ->
                    ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            ep.direction == UsbConstants.USB_DIR_OUT
                }


            // With no such endpoint the connection is closed and status 0 is posted.
            val (intf, endpoint) = selected ?: run {
                conn.close()
                activity.mainHandler.post(StatusMessage(callback, 0))
                return
            }

            // The force flag lets the claim detach a kernel driver bound to the interface; a
            // failed claim closes the connection and posts status 1.
            if (!conn.claimInterface(intf, true)) {
                conn.close()
                activity.mainHandler.post(StatusMessage(callback, 1))
                return
            }
            try {
                MainActivity.bulkWrite(conn, endpoint, data)
                activity.mainHandler.post(StatusMessage(callback, 2))
                // The value passed is 350 plus one per 25 bytes, using integer division, so 1000
                // bytes gives 390. The connection stays open until the sleep ends.
                Thread.sleep(
                    TimeCalc.delayFor(
                        350 + (data.size / 25).toLong()
                    )
                )

            } finally {
                try {
                    // Errors from the release are swallowed so that close still runs.
                    conn.releaseInterface(intf)
                } catch (ignored: Exception) {
                }
                conn.close()
            }
        } catch (e: Exception) {
            // Any exception, including one from bulkWrite, is logged and reported as an
            // ErrorMessage with 0.
            Log.e("BillTezUsb", "printEscPosUsb", e)
            activity.mainHandler.post(ErrorMessage(callback, e, 0))
        }
    }
}
