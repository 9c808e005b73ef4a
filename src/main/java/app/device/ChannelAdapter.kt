/*
 * One class implements three callback interfaces and handles each by casting the captured delegate
 * to the type that callback needs: a View for content committed by a keyboard, another
 * ChannelAdapter wrapping a KeyEventHandler for key-event replies, an InsetsTracker for window
 * insets, and MainActivity for method-channel calls. A delegate of the wrong type throws
 * ClassCastException the first time that callback runs. Method-channel branches answer through the
 * MethodChannel.Result in one of three ways: they reply directly, they hand it to a task on a new
 * thread, or they park it in an activity field for a later reply. While a parked field is
 * non-null, a new request of that kind gets "BUSY". Inset values are shared state between the
 * tracker and its listeners.
 */
package app.device

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.bluetooth.BluetoothCloseTask
import app.bluetooth.BluetoothPrintTask
import app.compat.ReceiverCompat
import app.connection.BluetoothPreConnectTask
import app.insets.InsetsTracker
import app.keyboard.KeyEventHandler
import app.usb.PrintEscPosTask
import app.usb.UsbPermissionReceiver
import com.zaldeTra.billtez.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared callback object; [delegate] is the captured target, whose type
 * depends on which of the callbacks below is in use.
 */
class ChannelAdapter(
    val delegate: Any
) : OnApplyWindowInsetsListener, MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Any> {
    /**
     * Passes rich content committed by the input method to the delegate View's receive-content
     * pipeline. It returns true only when the view consumed the whole payload. It returns false
     * when no permission could be obtained or when part of the content is left over.
     */
    fun commitInputContent(
        inputContentInfo: InputContentInfoCompat,
        flags: Int,
        opts: Bundle?
    ): Boolean {
        val receiver = delegate as View
        var opts = opts
        // On API 25 and above, with the grant-read flag set, the content URI may only be read
        // after requestPermission succeeds. If that request fails, the method gives up without
        // building any content.
        if (Build.VERSION.SDK_INT >= 25 &&
            (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
        ) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed", e
                )
                return false
            }

            // The bundle is copied rather than changed in place, so the caller's extras do not
            // gain the added entry.
            if (opts == null) {
                opts = Bundle()
            } else {
                opts = Bundle(opts)
            }
            // The unwrapped platform content info goes into the extras under this key, so a
            // receiver can reach the original object.
            opts.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                inputContentInfo.unwrap() as Parcelable?
            )
        }
        // The content URI becomes a single-item ClipData that carries the input method's
        // description, so the payload arrives in the shape receive-content handlers expect.
        val clip = ClipData(
            inputContentInfo.description,
            ClipData.Item(inputContentInfo.contentUri)
        )
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(inputContentInfo.linkUri)
        builder.setExtras(opts)
        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was accepted.
        return ViewCompat.performReceiveContent(receiver, builder.build()) == null
    }

    override fun reply(reply: Any?) {
        // The delegate here is itself a ChannelAdapter, and the KeyEventHandler sits one level
        // further in.
        val handler = (delegate as ChannelAdapter).delegate as KeyEventHandler
        // A null reply counts as unhandled. A JSON object without a boolean "handled" field also
        // counts as unhandled, because getBoolean throws JSONException. For example,
        // {"handled":true} leads to onResult(true).
        val handled = if (reply == null) {
            false
        } else {
            try {
                (reply as JSONObject).getBoolean("handled")
            } catch (ex: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $ex")
                false
            }
        }
        handler.onResult(handled)
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val tracker = delegate as InsetsTracker
        val listeners = tracker.mListeners
        // Each side takes the larger of the system-bar and tappable-element insets. For example, a
        // top bar of 24 with a tappable top of 0 gives a top of 24.
        val systemInsets = Insets.max(
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()),
            windowInsets.getInsets(WindowInsetsCompat.Type.tappableElement())
        )
        // This value uses the same maximum but ignores visibility, so it keeps the bar sizes even
        // while the bars are hidden.
        val imeInsets = Insets.max(
            windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()),
            windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement())
        )
        // Listeners are updated and notified only when one of the two values differs from what the
        // tracker last stored, so repeated identical inset passes cause no callbacks.
        if (systemInsets != tracker.mSystemInsets || imeInsets != tracker.mImeInsets) {
            tracker.mSystemInsets = systemInsets
            tracker.mImeInsets = imeInsets
            for (i in listeners.size - 1 downTo 0) {
                val listener = listeners[i]
                listener.systemInsets = systemInsets
                listener.imeInsets = imeInsets
                listener.notifyChanged()
            }
        }
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    /**
     * Dispatches method-channel calls for printing and for USB and Bluetooth device access.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = delegate as MainActivity
        when (call.method) {
            "printData", "doPineLabsTransaction" -> activity.startPineLabsRequest(call, result)
            "listUsbDevices" -> {
                try {
                    // Each attached device becomes a map, and a null product name is sent as an
                    // empty string. Any failure, such as the service lookup, is reported as
                    // USB_LIST.
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    val devices = mutableListOf<Map<String, Any?>>()
                    for (device in usbManager.deviceList.values) {
                        devices.add(
                            hashMapOf(
                                "vendorId" to device.vendorId,
                                "productId" to device.productId,
                                "deviceName" to device.deviceName,
                                "productName" to (device.productName ?: "")
                            )
                        )
                    }
                    result.success(devices)
                } catch (e: Exception) {
                    result.error("USB_LIST", e.message, null)
                }
            }

            "printEscPosUsb" -> {
                // Arguments that are not a map become null and get an ARG error instead of
                // throwing.
                val args = call.arguments as? Map<String, Any?>
                if (args == null) {
                    result.error("ARG", "Missing arguments", null)
                } else {
                    val vendorId = (args["vendorId"] as Number).toInt()
                    val productId = (args["productId"] as Number).toInt()
                    val deviceName = args["deviceName"] as? String
                    val data = args["data"] as? ByteArray
                    if (data == null) {
                        result.error("ARG", "Missing data", null)
                    } else {
                        // The result goes to the print task on its own thread, so this branch
                        // sends no reply itself and the caller waits on the task.
                        Thread(
                            PrintEscPosTask(
                                activity,
                                vendorId,
                                productId,
                                deviceName,
                                data,
                                result
                            )
                        ).start()
                    }
                }
            }
            "requestUsbPermission" -> {
                val action = activity.usbPermissionAction
                // Only one USB permission prompt can be outstanding. The early return stops a
                // second request from replacing the parked result.
                if (activity.pendingUsbCallback != null) {
                    result.error("BUSY", "USB permission request already in progress", null)
                    return
                }
                val args = call.arguments as? Map<String, Any?>
                if (args == null) {
                    result.error("ARG", "Missing arguments", null)
                } else {
                    val vendorId = (args["vendorId"] as Number).toInt()
                    val productId = (args["productId"] as Number).toInt()
                    val deviceName = args["deviceName"] as? String
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    // When no matching device is found the reply is false. When the device is
                    // already permitted the reply is true and no prompt is shown.
                    val device = MainActivity.findUsbDevice(usbManager, vendorId, productId, deviceName)
                    if (device == null) {
                        result.success(false)
                    } else if (usbManager.hasPermission(device)) {
                        result.success(true)
                    } else {
                        // The result is parked and the receiver is registered before the
                        // permission request, so the answering broadcast has somewhere to go.
                        activity.pendingUsbCallback = result
                        val receiver = UsbPermissionReceiver(0, activity)
                        val filter = IntentFilter(action)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ReceiverCompat.register(activity, receiver, filter)
                        } else {
                            activity.registerReceiver(receiver, filter)
                        }
                        // FLAG_IMMUTABLE satisfies the mutability requirement of newer Android
                        // versions. FLAG_UPDATE_CURRENT reuses the PendingIntent for request code
                        // 0 across calls.
                        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        // The broadcast carries the same action that the receiver's filter
                        // matches.
                        val pi = PendingIntent.getBroadcast(activity, 0, Intent(action), flags)
                        usbManager.requestPermission(device, pi)
                    }
                }
            }
            "listBluetoothDevices" -> {
                try {
                    // A device without a Bluetooth adapter gets an empty list, and a disabled
                    // adapter gets BT_DISABLED. Only bonded devices are listed, and a null name or
                    // address is sent as an empty string.
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter == null) {
                        result.success(ArrayList<Any>())
                    } else if (!adapter.isEnabled) {
                        result.error("BT_DISABLED", "Bluetooth is disabled", null)
                    } else {
                        val list = mutableListOf<Map<String, Any?>>()
                        for (device in adapter.bondedDevices) {
                            list.add(
                                hashMapOf(
                                    "name" to (device.name ?: ""),
                                    "address" to (device.address ?: "")
                                )
                            )
                        }
                        result.success(list)
                    }
                } catch (e: SecurityException) {
                    // SecurityException is caught before the general Exception handler, so missing
                    // runtime permission is reported as BT_PERMISSION and not as BT_LIST.
                    result.error("BT_PERMISSION", "Bluetooth permission denied", null)
                } catch (e: Exception) {
                    result.error("BT_LIST", e.message, null)
                }
            }
            "preConnectBluetooth" -> {
                val args = call.arguments as? Map<String, Any?>
                if (args == null) {
                    result.success(false)
                } else {
                    // The address is trimmed, and a missing or blank address counts as empty. This
                    // branch reports every failure as false rather than as an error, unlike the
                    // printing branch.
                    val address = (args["address"] as? String)?.trim() ?: ""
                    if (address.isEmpty()) {
                        result.success(false)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // On Android 12 and above, if BLUETOOTH_CONNECT is not granted, the
                        // pre-connect call resolves to false and no thread starts.
                        result.success(false)
                    } else {
                        // The task receives the result and replies from its own thread.
                        Thread(BluetoothPreConnectTask(activity, address, result, 1)).start()
                    }
                }
            }
            "printEscPosBluetooth" -> {
                val args = call.arguments as? Map<String, Any?>
                if (args == null) {
                    result.error("ARG", "Missing arguments", null)
                } else {
                    val address = (args["address"] as? String)?.trim() ?: ""
                    val data = args["data"] as? ByteArray
                    // Checks run in order: missing data first, then a blank address, then the
                    // permission. The first failure decides the error code.
                    if (data == null) {
                        result.error("ARG", "Missing data", null)
                    } else if (address.isEmpty()) {
                        result.error("ARG", "Missing bluetooth address", null)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        result.error("BT_PERMISSION", "Bluetooth permission denied", null)
                    } else {
                        Thread(BluetoothPrintTask(activity, address, data, result, 1)).start()
                    }
                }
            }
            "closeBluetooth" -> Thread(BluetoothCloseTask(1, activity, result)).start()
            "requestBluetoothPermission" -> {
                // Android versions below 12 have no runtime Bluetooth connect or scan permissions,
                // so the answer is true right away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    result.success(true)
                } else if (activity.permissionCallback != null) {
                    result.error("BUSY", "Bluetooth permission request already in progress", null)
                } else {
                    val connectGranted = activity.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                    val scanGranted = activity.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
                    if (connectGranted && scanGranted) {
                        result.success(true)
                    } else {
                        activity.permissionCallback = result
                        // Only the permissions still missing are requested. For example, if
                        // connect is granted but scan is not, the array holds only BLUETOOTH_SCAN.
                        val perms = mutableListOf<String>()
                        if (!connectGranted) perms.add(Manifest.permission.BLUETOOTH_CONNECT)
                        if (!scanGranted) perms.add(Manifest.permission.BLUETOOTH_SCAN)
                        // The result is answered later by whichever code handles the permission
                        // response for permissionRequestCode.
                        activity.requestPermissions(perms.toTypedArray(), activity.permissionRequestCode)
                    }
                }
            }
            "getDeviceDisplayName" -> {
                try {
                    // The global "device_name" setting can be absent, which yields null. Any
                    // exception also replies null instead of an error.
                    val name = Settings.Global.getString(activity.contentResolver, "device_name")
                    result.success(name)
                } catch (e: Exception) {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
