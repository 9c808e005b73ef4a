/*
 * Hosts the Flutter UI and routes every call on one method channel to ChannelAdapter. It also
 * keeps the state those calls need across Android callbacks. A request to the external app stores
 * its Flutter result in pineLabsCallback until onActivityResult answers it. A permission request
 * is answered the same way through permissionCallback in onRequestPermissionsResult. A Bluetooth
 * socket is kept under socketLock and closed in onDestroy. The companion holds static helpers for
 * opening an RFCOMM socket with three fallbacks, picking a USB device by ids and name, and writing
 * bytes to a USB endpoint in chunks.
 */
package com.zaldeTra.billtez

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device.ChannelAdapter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.UUID

class MainActivity : FlutterActivity() {
    val printerChannel = "com.zaldeTra.billtez/printer"
    /**
     * Holds the Flutter result between startPineLabsRequest and onActivityResult; while it is
     * non-null a second request is rejected with BUSY.
     */
    var pineLabsCallback: MethodChannel.Result? = null


    /**
     * onActivityResult acts only on this request code, so replies to other requests leave
     * pineLabsCallback untouched.
     */
    val pineLabsRequestCode = 1001
    val usbPermissionAction = "com.zaldeTra.billtez.USB_PERMISSION"
    /**
     * onRequestPermissionsResult answers permissionCallback only for this code.
     */
    val permissionRequestCode = 2401
    var permissionCallback: MethodChannel.Result? = null

    var pendingUsbCallback: MethodChannel.Result? = null

    var btSocket: BluetoothSocket? = null
    /**
     * Guards btSocket and btErrorMessage; onDestroy takes it before closing and resetting them.
     */
    val socketLock = Any()
    var btErrorMessage: String = ""
    val mainHandler = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // ChannelAdapter receives this activity, so channel calls can reach the methods and fields
        // here.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, printerChannel)
            .setMethodCallHandler(ChannelAdapter(this))
    }

    fun startPineLabsRequest(call: MethodCall, result: MethodChannel.Result) {
        if (pineLabsCallback != null) {
            result.error("BUSY", "A Pine Labs request is already in progress", null)
            return
        }
        // A non-string argument throws here, before the callback is stored, so no BUSY state is
        // left behind.
        val requestData = call.arguments as String
        // The callback is stored before launching so the reply can find it, and it is cleared in
        // the catch so a failed launch does not block later requests.
        pineLabsCallback = result
        val intent = Intent("com.pinelabs.masterapp.HYBRID_REQUEST")
        intent.putExtra("REQUEST_DATA", requestData)
        intent.putExtra("packageName", packageName)
        // The intent is explicit to one package; if that app cannot be started, the exception is
        // reported to Flutter as ACTIVITY_ERROR.
        intent.setPackage("com.pinelabs.masterapp")
        try {
            startActivityForResult(intent, pineLabsRequestCode)
        } catch (e: Exception) {
            Log.e("PineLabs", "Could not start activity", e)
            pineLabsCallback?.error("ACTIVITY_ERROR", "Could not start PineLabs activity: ${e.message}", null)
            pineLabsCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == pineLabsRequestCode) {
            Log.d("PineLabs", "onActivityResult triggered. ResultCode: $resultCode")

            // Every outcome is sent through success, never error, so failures reach Flutter as
            // strings beginning with "Error:" and carrying the result code.
            if (data != null) {
                val bundle = data.extras
                if (bundle != null) {
                    Log.d("PineLabs", "Response Extras Keys: ${bundle.keySet()}")
                    for (key in bundle.keySet()) {
                        val value = bundle.get(key)
                        val typeName = value?.javaClass?.name
                        Log.d("PineLabs", "Key: $key, Value: $value, Type: $typeName")
                    }
                } else {
                    Log.d("PineLabs", "Response data is not null but has no extras.")
                }

                if (data.hasExtra("RESPONSE_DATA")) {
                    // toString returns any non-string value in its string form; an absent value
                    // yields null.
                    val result = data.extras?.get("RESPONSE_DATA")?.toString()
                    Log.d("PineLabs", "Raw RESPONSE_DATA: '$result'")
                    pineLabsCallback?.success(result)
                } else {
                    Log.e("PineLabs", "No RESPONSE_DATA key found in intent.")
                    pineLabsCallback?.success("Error: No RESPONSE_DATA key found. ResultCode: $resultCode")
                }
            } else {
                Log.e("PineLabs", "data (Intent) is null.")
                pineLabsCallback?.success("Error: Intent data is null. ResultCode: $resultCode")
            }
            // Cleared after every reply for this code, whatever resultCode was, so the next
            // request is accepted.
            pineLabsCallback = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        synchronized(socketLock) {
            // Close errors are ignored so the fields are reset in every case.
            try { btSocket?.close() } catch (e: Exception) { }
            btSocket = null
            btErrorMessage = ""
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Reading and clearing the callback before answering ensures it is answered at most
            // once.
            val cb = permissionCallback
            permissionCallback = null
            // An empty grantResults array counts as denied, and any single denial makes the whole
            // request false.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            cb?.success(granted)
        }
    }

    companion object {
        @JvmField
        val NO_FLAGS = 0

        @JvmStatic
        fun connectBluetoothSocket(device: BluetoothDevice): BluetoothSocket {
            // Serial Port Profile UUID
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            var lastError: Throwable? = null

            // Tries the reflective channel-1 socket first, then insecure, then secure RFCOMM
            for (attempt in 1..3) {
                var socket: BluetoothSocket? = null
                try {
                    // Attempt 1 calls a hidden method through reflection with channel 1; a missing
                    // method or a failed invoke is caught like a connect failure, and control
                    // falls through to attempt 2.
                    socket = when (attempt) {
                        1 -> {
                            val m = device.javaClass.getMethod(
                                "createRfcommSocket",
                                Int::class.javaPrimitiveType
                            )
                            m.invoke(device, 1) as BluetoothSocket
                        }
                        2 -> device.createInsecureRfcommSocketToServiceRecord(uuid)
                        else -> device.createRfcommSocketToServiceRecord(uuid)
                    }
                    // connect blocks until the link is up or throws, so a socket is returned only
                    // when it is connected.
                    socket!!.connect()
                    return socket
                } catch (e: Exception) {
                    lastError = e
                }
                // Close the failed socket before the next attempt
                try { socket?.close() } catch (ignored: Exception) {}
                // After the third failure the thrown message carries the error from the secure
                // attempt.
                if (attempt == 3) {
                    throw IOException("BT connection failed after 3 attempts. Last error: ${lastError?.message}")
                }
                // Waits 200 ms between attempts, after the failed socket has been closed.
                try { Thread.sleep(200) } catch (ignored: Exception) {}
            }

            throw IOException("BT connection failed: ${lastError?.message}")
        }

        @JvmStatic
        fun findUsbDevice(usbManager: UsbManager, vendorId: Int, productId: Int, deviceName: String?): UsbDevice? {
            // A device must match both the vendor id and the product id.
            val matches = usbManager.deviceList.values.filter { it.vendorId == vendorId && it.productId == productId }
            // A matching name is preferred, but if no device has that name the first id match is
            // returned, so null comes back only when no device has both ids.
            if (deviceName != null) {
                matches.firstOrNull { device -> device.deviceName == deviceName }
                    ?.let { return it }
            }
            return matches.firstOrNull()
        }

        @JvmStatic
        fun bulkWrite(connection: UsbDeviceConnection, endpoint: UsbEndpoint, bytes: ByteArray) {
            val chunkSize = 16384
            var offset = 0
            while (offset < bytes.size) {
                val end = minOf(offset + chunkSize, bytes.size)
                // Each chunk is sent with a 20000 ms timeout; 40000 bytes, sent in full each time,
                // go out as 16384, 16384 and 7232.
                val sent = connection.bulkTransfer(endpoint, bytes.copyOfRange(offset, end), end - offset, 20000)
                if (sent < 0) throw IllegalStateException("bulkTransfer failed at offset $offset")
                // Advancing by sent rather than by the chunk size makes a short transfer resend
                // the remainder on the next pass.
                offset += sent
            }
        }
    }
}
