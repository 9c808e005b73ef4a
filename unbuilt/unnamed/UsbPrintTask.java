/*
 * Sends a byte buffer to a USB printer on the calling thread and reports the outcome through a
 * callback posted to the activity's mainHandler. It looks up the device by vendor ID, product ID
 * and serial number, checks permission, opens a connection, finds the first bulk OUT endpoint, and
 * writes the buffer in chunks. Each early exit posts a different result code. The connection is
 * always closed on the paths that opened it. Any exception is logged and posted as a
 * PrintErrorTask instead.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.zaldeTra.billtez.MainActivity;

import java.util.Arrays;

public final class UsbPrintTask implements Runnable {
    public final MainActivity activity;
    public final int vendorId;
    public final int productId;
    public final String serialNumber;
    public final byte[] data;
    public final PrintCallback callback;

    public UsbPrintTask(MainActivity mainActivity, int vendorId, int productId, String serialNumber, byte[] data, PrintCallback printCallback) {
        this.activity = mainActivity;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.data = data;
        this.callback = printCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        int vendorId = this.vendorId;
        int productId = this.productId;
        String serialNumber = this.serialNumber;
        byte[] data = this.data;
        PrintCallback callback = this.callback;
        try {
            Object systemService = activity.getSystemService("usb");
            Handler handler = activity.mainHandler;
            UsbManager manager = (UsbManager) systemService;
            UsbDevice device = MainActivity.findUsbDevice(manager, vendorId, productId, serialNumber);
            // Lookup, permission and open failures post codes 7, 8 and 9 and return before any
            // connection exists, so there is nothing to close.
            if (device == null) {
                handler.post(new PrintResultTask(callback, 7));
                return;
            }
            if (!manager.hasPermission(device)) {
                handler.post(new PrintResultTask(callback, 8));
                return;
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                handler.post(new PrintResultTask(callback, 9));
                return;
            }
            // Look for the first bulk OUT endpoint on any interface
            int interfaceCount = device.getInterfaceCount();
            // Holds the interface and endpoint together so the labelled loop can stop at the first
            // match across all interfaces.
            ValuePair found = null;
            search:
            for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
                UsbInterface usbInterface = device.getInterface(interfaceIndex);
                int endpointCount = usbInterface.getEndpointCount();
                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                    if (endpoint.getType() == 2 && endpoint.getDirection() == 0) {
                        found = new ValuePair(usbInterface, endpoint);
                        break search;
                    }
                }
            }
            // The empty pair keeps the unpacking below from dereferencing null. Null members send
            // the run to the no-endpoint branch, which posts code 0.
            if (found == null) {
                found = new ValuePair(null, null);
            }
            UsbInterface printerInterface = (UsbInterface) found.first;
            UsbEndpoint outEndpoint = (UsbEndpoint) found.second;
            if (printerInterface != null && outEndpoint != null) {
                // Passing true forces the kernel driver off the interface. If the claim fails, the
                // connection is closed here because the finally block below does not cover this
                // path.
                if (!connection.claimInterface(printerInterface, true)) {
                    connection.close();
                    handler.post(new PrintResultTask(callback, 1));
                    return;
                }
                int offset = 0;
                try {
                    int written;
                    // Send the data in chunks of at most 16 KiB
                    for (; offset < data.length; offset += written) {
                        int end = Math.min(16384, data.length - offset) + offset;
                        byte[] chunk = Arrays.copyOfRange(data, offset, end);
                        // Each transfer may block for up to 20000 ms.
                        written = connection.bulkTransfer(outEndpoint, chunk, chunk.length, 20000);
                        // A negative return stops sending. Code 2 is still posted below for this
                        // case.
                        if (written < 0) {
                            ErrorReporter.report(StringUtil.concat("bulkTransfer failed at offset ", offset));
                            break;
                        }
                    }
                    handler.post(new PrintResultTask(callback, 2));
                    // The wait grows with the payload before the connection is released. For 40000
                    // bytes the raw value is 40000/25+350 = 1950 ms, and that value is passed
                    // through Delays.clamp.
                    Thread.sleep(Delays.clamp(data.length / 25L + 350L));
                    return;
                } finally {
                    try {
                        connection.releaseInterface(printerInterface);
                    } catch (Exception ignored) {
                    }
                    connection.close();
                }
            }
            // This is reached only when no bulk OUT endpoint exists.
            connection.close();
            handler.post(new PrintResultTask(callback, 0));
        } catch (Exception exception) {
            Log.e("BillTezUsb", "printEscPosUsb", exception);
            activity.mainHandler.post(new PrintErrorTask(callback, exception, 0));
        }
    }
}
