/*
 * Hands the system's USB permission answer to the callback the activity left pending, once per
 * request.
 */
package app.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.zaldeTra.billtez.MainActivity

/** Answers the pending requestUsbPermission call with the system's grant, then unregisters. */
class UsbPermissionReceiver(
    private val kind: Int,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Unregistering first means a later broadcast does not reach this receiver, so UsbTest
        // sees one answer.
        activity.unregisterReceiver(this)
        val callback = activity.pendingUsbCallback
        // Clearing the field lets the next request start, and a missing extra answers false.
        activity.pendingUsbCallback = null
        callback?.success(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    }
}
