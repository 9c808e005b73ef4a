package app.bluetooth

import app.connection.BluetoothPreConnectTask
import com.zaldeTra.billtez.MainActivity
import io.flutter.plugin.common.MethodChannel

/** Writes ESC/POS data over the kept Bluetooth socket for [address], opening one if needed. */
class BluetoothPrintTask(
    private val activity: MainActivity,
    private val address: String,
    private val data: ByteArray,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val error = synchronized(activity.socketLock) {
            try {
                val out = BluetoothPreConnectTask.socketFor(activity, address).outputStream
                out.write(data)
                out.flush()
                null
            } catch (e: Exception) {
                // A failed socket is not kept, so the next print opens a new one.
                try { activity.btSocket?.close() } catch (ignored: Exception) { }
                activity.btSocket = null
                activity.btErrorMessage = e.message ?: e.toString()
                activity.btErrorMessage
            }
        }
        activity.mainHandler.post {
            if (error == null) result.success(true) else result.error("BT_PRINT", error, null)
        }
    }
}
