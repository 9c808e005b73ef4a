/*
 * Robolectric tests of the USB methods on the printer channel. Printers are mocked devices added
 * to the UsbManager shadow, and their connections drain what is written into received. The tests
 * cover listing, a large print read back byte for byte, each error code a failed print answers,
 * and the permission request answered by the system's broadcast.
 */
package app.usb

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Looper
import com.zaldeTra.billtez.attachUsbPrinter
import com.zaldeTra.billtez.call
import com.zaldeTra.billtez.idleUntil
import com.zaldeTra.billtez.launch
import com.zaldeTra.billtez.received
import com.zaldeTra.billtez.receivedBytes
import com.zaldeTra.billtez.send
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private val activity = launch()

    /**
     * This is the argument map the Dart side sends, and data left null tests a print without
     * bytes.
     */
    private fun args(vendorId: Int, productId: Int, data: ByteArray? = null) =
        mapOf("vendorId" to vendorId, "productId" to productId, "data" to data)

    @Test
    fun listsAttachedDevices() {
        // Listing answers one map per attached device with vendorId, productId, deviceName and
        // productName, compared as a set.
        attachUsbPrinter(activity, 1155, 22304, "/dev/bus/usb/001/002")
        attachUsbPrinter(activity, 1046, 20497, "/dev/bus/usb/001/003")
        @Suppress("UNCHECKED_CAST")
        val devices = activity.call("listUsbDevices").value as List<Map<String, Any?>>
        assertEquals(
            setOf(
                mapOf("vendorId" to 1155, "productId" to 22304, "deviceName" to "/dev/bus/usb/001/002", "productName" to "Printer /dev/bus/usb/001/002"),
                mapOf("vendorId" to 1046, "productId" to 20497, "deviceName" to "/dev/bus/usb/001/003", "productName" to "Printer /dev/bus/usb/001/003"),
            ),
            devices.toSet()
        )
    }

    @Test
    fun printWritesEveryByteInOrderAcrossChunks() {
        received.clear()
        attachUsbPrinter(activity, 1155, 22304, "/dev/bus/usb/001/002")
        // The pattern repeats every 251 bytes, and 251 divides no power of two. A chunk that is
        // dropped, written twice or written out of order therefore changes the bytes received.
        val data = ByteArray(40000) { (it % 251).toByte() }
        // The reply can come before the drain thread has copied everything, so the test waits on
        // the received bytes.
        assertEquals(true, activity.call("printEscPosUsb", args(1155, 22304, data)).value)
        idleUntil { receivedBytes(0).size == data.size }
        assertArrayEquals(data, receivedBytes(0))
    }

    @Test
    fun printFailuresAnswerTheirErrors() {
        // Device 1 lacks permission, device 2 offers only a bulk IN endpoint, and no device has
        // ids 9 and 9.
        attachUsbPrinter(activity, 1, 1, "/dev/bus/usb/001/004", granted = false)
        attachUsbPrinter(activity, 2, 2, "/dev/bus/usb/001/005",
            endpoints = listOf(UsbConstants.USB_ENDPOINT_XFER_BULK to UsbConstants.USB_DIR_IN))
        val data = byteArrayOf(0x1b, 0x40)
        assertEquals("USB_NOT_FOUND", activity.call("printEscPosUsb", args(9, 9, data)).code)
        assertEquals("USB_PERMISSION", activity.call("printEscPosUsb", args(1, 1, data)).code)
        assertEquals("USB_ENDPOINT", activity.call("printEscPosUsb", args(2, 2, data)).code)
        // Missing data and missing arguments both answer ARG.
        assertEquals("ARG", activity.call("printEscPosUsb", args(2, 2)).code)
        assertEquals("ARG", activity.call("printEscPosUsb").code)
    }

    @Test
    fun permissionIsAnsweredByTheSystemsBroadcast() {
        val device = attachUsbPrinter(activity, 1155, 22304, "/dev/bus/usb/001/002", granted = false)
        // A request for a device that is not attached answers false rather than an error.
        assertEquals(false, activity.call("requestUsbPermission", args(9, 9)).value)

        // send leaves this request pending, so a second request answers BUSY.
        val pending = activity.send("requestUsbPermission", args(1155, 22304))
        assertEquals("BUSY", activity.call("requestUsbPermission", args(1155, 22304)).code)
        val grant = Intent(activity.usbPermissionAction).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        activity.sendBroadcast(grant)
        idleUntil { pending.answers > 0 }
        // A second broadcast after the answer must not answer again, so answers stays 1.
        activity.sendBroadcast(grant)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, pending.value)
        assertEquals(1, pending.answers)

        // Once the shadow holds permission for the device, the request answers true straight away.
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        assertEquals(true, activity.call("requestUsbPermission", args(1155, 22304)).value)
    }
}
