// Stand-in for the Android Bluetooth stack and its remote SPP devices: Robolectric shadows over
// Robolectric's own. The devices are the system property "devices", name@address pairs split by
// commas. The adapter is on. Discovery, which fails while the adapter is off, broadcasts STARTED,
// one FOUND per device, then FINISHED. No RFCOMM socket can be made while the adapter is off; one to
// a device connects and a peer echoes back what it reads; any other address fails to connect.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BluetoothStandIn {

    /** address -> name of the stand-in devices */
    static Map<String, String> devices() {
        Map<String, String> devices = new LinkedHashMap<>();
        for (String pair : System.getProperty("devices", "").split(",")) {
            int at = pair.lastIndexOf('@');
            if (at > 0) {
                devices.put(pair.substring(at + 1).trim().toUpperCase(Locale.ROOT), pair.substring(0, at).trim());
            }
        }
        return devices;
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        {
            enable();
        }

        @Implementation
        protected boolean startDiscovery() {
            if (!isEnabled()) {
                return false;
            }
            super.startDiscovery();
            final Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (Map.Entry<String, String> d : devices().entrySet()) {
                BluetoothDevice device = getRemoteDevice(d.getKey());
                Shadow.<ShadowBluetoothDevice>extract(device).setName(d.getValue());
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            });
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        /** A new socket to this device each time, as Android gives. */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is not enabled");
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(socket, "mDevice", device);
            Shadow.<Socket>extract(socket).reachable = devices().containsKey(device.getAddress());
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private volatile boolean reachable;
        private volatile boolean closed;

        @Implementation
        protected void connect() throws IOException {
            if (!reachable) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            Thread peer = new Thread(this::echo, "spp-peer");
            peer.setDaemon(true);
            peer.start();
        }

        /** The peer, on one thread for the socket's life: what the module writes comes back to it. */
        private void echo() {
            PipedInputStream written = getOutputStreamSink();
            try {
                while (!closed) {
                    int n = written.available();
                    if (n == 0) {
                        Thread.sleep(20);
                        continue;
                    }
                    byte[] bytes = new byte[n];
                    n = written.read(bytes);
                    getInputStreamFeeder().write(bytes, 0, n);
                    getInputStreamFeeder().flush();
                }
            } catch (IOException | InterruptedException e) {
                // the module's side of the link is gone
            }
        }

        /** Like Android's, the stream fails once the socket is closed. */
        @Implementation
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    failIfClosed();
                    return super.available();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    failIfClosed();
                    return super.read(b, off, len);
                }
            };
        }

        private void failIfClosed() throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }
}
