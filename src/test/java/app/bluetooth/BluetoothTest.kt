/*
 * Robolectric tests that drive the Bluetooth methods of the printer channel through MainActivity,
 * as the Dart side calls them. They cover listing bonded devices, pre-connecting, printing,
 * closing, and argument and permission failures. Printers are paired shadow devices whose sockets
 * drain what is written into received, so a test can read back the printed bytes. The socket state
 * the tests check lives on the activity in btSocket and btErrorMessage.
 */
package app.bluetooth

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.pm.PackageManager
import com.zaldeTra.billtez.MainActivity
import com.zaldeTra.billtez.call
import com.zaldeTra.billtez.idleUntil
import com.zaldeTra.billtez.launch
import com.zaldeTra.billtez.pairBluetoothPrinter
import com.zaldeTra.billtez.received
import com.zaldeTra.billtez.receivedBytes
import com.zaldeTra.billtez.send
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val activity = launch()
    private val address = "00:11:22:33:44:55"
    private val data = "Total 42.00\n".toByteArray()

    /**
     * Grants on the application's shadow, so the activity's later permission checks pass.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun listsBondedDevices() {
        // The default adapter is only enabled by pairBluetoothPrinter, so listing first answers
        // BT_DISABLED rather than an empty list.
        assertEquals("BT_DISABLED", activity.call("listBluetoothDevices").code)
        pairBluetoothPrinter(address to "Printer A", "66:77:88:99:AA:BB" to "Printer B")
        // The comparison uses sets, so the order of the bonded devices does not matter.
        assertEquals(
            setOf(mapOf("name" to "Printer A", "address" to address), mapOf("name" to "Printer B", "address" to "66:77:88:99:AA:BB")),
            (activity.call("listBluetoothDevices").value as List<*>).toSet()
        )
        // Without Bluetooth support the call answers an empty list, not an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(emptyList<Any>(), activity.call("listBluetoothDevices").value)
    }

    @Test
    fun printGoesOverThePreConnectedSocket() {
        // received is shared by every test in the process, so it is cleared to make index 0 this
        // test's connection.
        received.clear()
        grant(BLUETOOTH_CONNECT)
        pairBluetoothPrinter(address to "Printer A")
        // The padded address still connects, and the kept socket's remote device has the bare
        // address, so the address is trimmed.
        assertEquals(true, activity.call("preConnectBluetooth", mapOf("address" to " $address ")).value)
        val socket = activity.btSocket
        assertEquals(address, socket!!.remoteDevice.address)
        assertEquals(true, activity.call("preConnectBluetooth", mapOf("address" to address)).value)
        assertEquals(true, activity.call("printEscPosBluetooth", mapOf("address" to address, "data" to data)).value)
        // The pre-connect and the print reused the first socket, so only one printer connection
        // was opened.
        assertSame(socket, activity.btSocket)
        assertEquals(1, received.size)
        // The drain thread copies the bytes on its own, so the test waits until all of them have
        // arrived.
        idleUntil { receivedBytes(0).size == data.size }
        assertArrayEquals(data, receivedBytes(0))

        // Closing forgets the socket and disconnects it.
        assertEquals(true, activity.call("closeBluetooth").value)
        assertNull(activity.btSocket)
        assertFalse(socket.isConnected)
    }

    @Test
    fun printWithoutPreConnectOpensASocketThatDestroyCloses() {
        // The test builds its own controller so that it can destroy the activity, and destroying
        // must close the socket that the print opened.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT)
        pairBluetoothPrinter(address to "Printer A")
        assertEquals(true, activity.call("printEscPosBluetooth", mapOf("address" to address, "data" to data)).value)
        val socket = activity.btSocket
        assertNotNull(socket)
        controller.destroy()
        assertNull(activity.btSocket)
        assertFalse(socket!!.isConnected)
    }

    @Test
    fun badArgumentsAndMissingPermission() {
        // Without BLUETOOTH_CONNECT, pre-connect answers false while print answers the
        // BT_PERMISSION error.
        assertEquals(false, activity.call("preConnectBluetooth", mapOf("address" to address)).value)
        assertEquals("BT_PERMISSION", activity.call("printEscPosBluetooth", mapOf("address" to address, "data" to data)).code)
        grant(BLUETOOTH_CONNECT)
        // A blank or missing address makes pre-connect answer false and print answer ARG, and
        // print also answers ARG when data is missing.
        assertEquals(false, activity.call("preConnectBluetooth", mapOf("address" to "  ")).value)
        assertEquals(false, activity.call("preConnectBluetooth").value)
        assertEquals("ARG", activity.call("printEscPosBluetooth", mapOf("address" to "", "data" to data)).code)
        assertEquals("ARG", activity.call("printEscPosBluetooth", mapOf("address" to address)).code)
    }

    @Test
    fun preConnectFailureAnswersFalseAndPrintFailureAnError() {
        grant(BLUETOOTH_CONNECT)
        pairBluetoothPrinter(address to "Printer A")
        // An address the adapter cannot parse makes socketFor throw. Pre-connect keeps the message
        // and answers false, and print answers BT_PRINT with that same message and keeps no
        // socket.
        assertEquals(false, activity.call("preConnectBluetooth", mapOf("address" to "not an address")).value)
        assertTrue(activity.btErrorMessage.isNotEmpty())
        val failed = activity.call("printEscPosBluetooth", mapOf("address" to "not an address", "data" to data))
        assertEquals("BT_PRINT", failed.code)
        assertEquals(activity.btErrorMessage, failed.message)
        assertNull(activity.btSocket)
    }

    @Test
    fun permissionRequestAsksOnlyForWhatIsMissing() {
        // CONNECT is already granted, so only SCAN is requested, and a second request while the
        // first waits answers BUSY.
        grant(BLUETOOTH_CONNECT)
        val pending = activity.send("requestBluetoothPermission")
        assertEquals("BUSY", activity.call("requestBluetoothPermission").code)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN), asked.requestedPermissions)
        // A denial answers the pending call with false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, pending.value)

        val interrupted = activity.send("requestBluetoothPermission")
        // An empty result, as when the request is interrupted, also answers false.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, emptyArray(), IntArray(0))
        assertEquals(false, interrupted.value)

        // With both permissions granted, the call answers true without asking.
        grant(BLUETOOTH_SCAN)
        assertEquals(true, activity.call("requestBluetoothPermission").value)
    }
}
