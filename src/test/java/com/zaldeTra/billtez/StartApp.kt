package com.zaldeTra.billtez

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (see the README): MainActivity launched under Robolectric, the Android host,
 * with the Flutter stand-in playing the Dart side. Each call in the system property "calls", a
 * JSON array of [method, arguments], goes over the printer channel and its reply is printed; a
 * "data" text goes as bytes, as Dart's Uint8List arrives. The host attaches a USB printer and
 * pairs a Bluetooth printer, grants what the app asks the user for, answers a Pine Labs request
 * with the property "pineLabsResponse" as its RESPONSE_DATA, and prints what the printers got.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val usbPrinter = attachUsbPrinter(activity, 1155, 22304, "/dev/bus/usb/001/002", granted = false)
        pairBluetoothPrinter("00:11:22:33:44:55" to "BT Printer")
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val method = call.getString(0)
            val reply = activity.send(method, if (call.length() > 1) argument(call.get(1)) else null)
            shadowOf(Looper.getMainLooper()).idle()
            answerWhatTheAppAsked(activity, usbPrinter)
            idleUntil { reply.answers > 0 }
            println("$method -> ${if (reply.answers > 0) reply else "no reply"}")
        }
        controller.pause().stop().destroy()
        idleUntil { drains.none { it.isAlive } }
        received.indices.forEach { i -> println("printer connection ${i + 1} received: ${String(receivedBytes(i))}") }
    }

    private fun argument(value: Any): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { key ->
            value.get(key).let { if (key == "data" && it is String) it.toByteArray() else it }
        }
        else -> value
    }

    private fun answerWhatTheAppAsked(activity: MainActivity, usbPrinter: UsbDevice) {
        val started = shadowOf(activity).nextStartedActivityForResult
        if (started?.intent?.`package` == "com.pinelabs.masterapp") {
            val answer = Intent()
            System.getProperty("pineLabsResponse")?.let { answer.putExtra("RESPONSE_DATA", it) }
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer)
        }
        if (activity.pendingUsbCallback != null) {
            shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbPrinter, true)
            activity.sendBroadcast(Intent(activity.usbPermissionAction).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
        val asked = shadowOf(activity).lastRequestedPermission
        if (activity.permissionCallback != null && asked != null) {
            shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
    }
}
