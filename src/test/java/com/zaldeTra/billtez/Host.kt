package com.zaldeTra.billtez

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Collections
import kotlin.concurrent.thread

// The Android host for the start and the tests: Robolectric runs MainActivity, the Flutter
// stand-in plays the Dart side, and Robolectric's shadows stand in for the printers.

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The one reply the Dart side gets to a method call. */
class Reply : MethodChannel.Result {
    @Volatile var answers = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) { value = result; answers++ }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; answers++
    }
    override fun notImplemented() { code = "NOT_IMPLEMENTED"; answers++ }
    override fun toString() = if (code != null) "error $code: $message" else "$value"
}

/** Sends a call over the printer channel as the Dart side does; it may not be answered yet. */
fun MainActivity.send(method: String, arguments: Any? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.invokeMethod(printerChannel, MethodCall(method, arguments), it) }

/** Sends a call and runs the main looper, where replies arrive, until it is answered. */
fun MainActivity.call(method: String, arguments: Any? = null): Reply =
    send(method, arguments).also { reply -> idleUntil { reply.answers > 0 } }

fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** What each stand-in printer connection received, in the order the connections were opened. */
val received: MutableList<ByteArrayOutputStream> = Collections.synchronizedList(mutableListOf())

/** The threads that drain the printer connections; each ends when its connection closes. */
val drains: MutableList<Thread> = Collections.synchronizedList(mutableListOf())

private fun drain(input: InputStream) {
    val sink = ByteArrayOutputStream().also { received.add(it) }
    drains += thread(isDaemon = true) {
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                synchronized(sink) { sink.write(buffer, 0, n) }
            }
        } catch (closed: Exception) {
        }
    }
}

fun receivedBytes(index: Int): ByteArray = received[index].let { synchronized(it) { it.toByteArray() } }

/** A USB printer's connection: drains what is written to it, as the printer would. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterShadow : ShadowUsbDeviceConnection() {
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean =
        super.claimInterface(intf, force).also { drain(outgoingDataStream) }

    /** The printer takes what it was sent before the interface is let go, which closes the pipe. */
    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        while (outgoingDataStream.available() > 0) Thread.sleep(5)
        return super.releaseInterface(intf)
    }
}

/** A Bluetooth printer's socket: drains what is written to it, as the printer would. */
@Implements(BluetoothSocket::class)
class BluetoothPrinterShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        super.connect()
        drain(outputStreamSink)
    }
}

/** Attaches a USB printer: one interface whose endpoints are (type, direction) pairs. */
fun attachUsbPrinter(
    context: Context,
    vendorId: Int,
    productId: Int,
    deviceName: String,
    granted: Boolean = true,
    endpoints: List<Pair<Int, Int>> = listOf(UsbConstants.USB_ENDPOINT_XFER_BULK to UsbConstants.USB_DIR_OUT),
): UsbDevice {
    val intf = mock(UsbInterface::class.java)
    `when`(intf.endpointCount).thenReturn(endpoints.size)
    endpoints.forEachIndexed { i, (type, direction) ->
        val endpoint = mock(UsbEndpoint::class.java)
        `when`(endpoint.type).thenReturn(type)
        `when`(endpoint.direction).thenReturn(direction)
        `when`(intf.getEndpoint(i)).thenReturn(endpoint)
    }
    val device = mock(UsbDevice::class.java)
    `when`(device.vendorId).thenReturn(vendorId)
    `when`(device.productId).thenReturn(productId)
    `when`(device.deviceName).thenReturn(deviceName)
    `when`(device.productName).thenReturn("Printer $deviceName")
    `when`(device.interfaceCount).thenReturn(1)
    `when`(device.getInterface(0)).thenReturn(intf)
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
    return device
}

/** Pairs a Bluetooth printer with the enabled default adapter. */
fun pairBluetoothPrinter(vararg addressAndName: Pair<String, String>): List<BluetoothDevice> {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val devices = addressAndName.map { (address, name) ->
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    }
    shadowOf(adapter).setBondedDevices(devices.toSet())
    return devices
}
