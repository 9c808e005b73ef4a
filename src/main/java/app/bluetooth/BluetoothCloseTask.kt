/*
 * Closes the activity's kept Bluetooth socket under socketLock, forgets it and its error text,
 * then answers true on the main handler.
 */
package app.bluetooth

import com.zaldeTra.billtez.MainActivity
import io.flutter.plugin.common.MethodChannel

/** Closes and forgets the kept Bluetooth socket. */
class BluetoothCloseTask(
    private val kind: Int,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        synchronized(activity.socketLock) {
            // A close that throws is ignored, and the socket is forgotten either way.
            try { activity.btSocket?.close() } catch (ignored: Exception) { }
            activity.btSocket = null
            activity.btErrorMessage = ""
        }
        activity.mainHandler.post { result.success(true) }
    }
}
