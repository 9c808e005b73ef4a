package app.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.zaldeTra.billtez.MainActivity
import io.flutter.plugin.common.MethodChannel

/** Opens the kept Bluetooth socket to [address] ahead of printing; answers true when connected. */
class BluetoothPreConnectTask(
    private val activity: MainActivity,
    private val address: String,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val connected = synchronized(activity.socketLock) {
            try {
                socketFor(activity, address)
                true
            } catch (e: Exception) {
                // Pre-connect never answers an error: the reason stays in btErrorMessage.
                activity.btErrorMessage = e.message ?: e.toString()
                false
            }
        }
        activity.mainHandler.post { result.success(connected) }
    }

    companion object {
        /**
         * The kept socket when it is connected to [address], else a new one that replaces it.
         * Callers hold socketLock.
         */
        @JvmStatic
        fun socketFor(activity: MainActivity, address: String): BluetoothSocket {
            val kept = activity.btSocket
            if (kept != null && kept.isConnected && kept.remoteDevice?.address == address) {
                return kept
            }
            try { kept?.close() } catch (ignored: Exception) { }
            activity.btSocket = null
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            val socket = MainActivity.connectBluetoothSocket(device)
            activity.btSocket = socket
            activity.btErrorMessage = ""
            return socket
        }
    }
}
