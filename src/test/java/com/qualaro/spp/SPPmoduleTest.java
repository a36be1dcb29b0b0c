/*
 * Robolectric tests for SPPmodule, the Bluetooth serial module, with the adapter, device and
 * socket classes replaced through Config shadows. setUp publishes the device list in a system
 * property and creates the module, and every test ends with a disconnect. The tests cover
 * power-state reports from init and scan, scan callbacks, send and receive as text or hex with the
 * echo from the peer, connect errors, disconnect on an ACL broadcast, receiver cleanup in onClean,
 * the module's log folder, and SPPUtil's hex conversions.
 */
package com.qualaro.spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BluetoothStandIn;
import support.Callbacks;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothStandIn.Adapter.class, BluetoothStandIn.Device.class, BluetoothStandIn.Socket.class})
public class SPPmoduleTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private SPPmodule module;

    @Before
    public void setUp() {
        // Devices are given as name@address pairs separated by commas; the scan test expects
        // exactly these two back, Printer first.
        System.setProperty("devices", "Printer@" + PRINTER + ",Scale@66:77:88:99:AA:BB");
        module = new SPPmodule(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects after every test so no open connection carries into the next one.
        module.jsmethod_disconnect(new Callbacks().context("{}"));
    }

    // Uses a fresh recorder on each call, so the status is always the first ret.
    private boolean isConnected() throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_isConnected(page.context("{}"));
        return page.rets.get(0).getBoolean("status");
    }

    // Asserts only that the connect request was accepted, then polls isConnected every 20 ms for
    // up to 250 rounds (about five seconds). It returns even if no connection came, which the
    // unknown-address test relies on.
    private void connect(String address) throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_connect(page.context("{\"address\":\"" + address + "\"}"));
        assertTrue(page.rets.get(0).getBoolean("status"));
        for (int i = 0; i < 250 && !isConnected(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void adapterPowerDecidesInitAndWhetherScanStarts() throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_init(page.context("{}"));
        // The module keeps its adapter in a static field, so the test switches that same instance
        // off; the first init above ran with the adapter on.
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(SPPmodule.class, "mBluetoothAdapter");
        shadowOf(adapter).setEnabled(false);
        module.jsmethod_init(page.context("{}"));
        module.jsmethod_scan(page.context("{}"));
        // Switched back on before the asserts, so a failing assert cannot leave later tests with a
        // disabled adapter.
        shadowOf(adapter).setEnabled(true);
        // All three calls share one recorder, so the rets follow call order: init on, init off,
        // scan off.
        assertEquals("poweredOn", page.rets.get(0).getString("status"));
        assertEquals("poweredOff", page.rets.get(1).getString("status"));
        assertEquals("START_DISCOVERY_FAILED", page.rets.get(2).getString("status"));
    }

    @Test
    public void scanReportsStartedEachDeviceThenFinished() throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_scan(page.context("{}"));
        // Four callbacks: started, one per device, and finished with the device count and list.
        page.await(4);
        assertEquals("DISCOVERY_STARTED", page.rets.get(0).getString("status"));
        JSONObject found = new JSONObject(page.rets.get(1).getString("device"));
        assertEquals("Printer", found.getString("name"));
        assertEquals(PRINTER, found.getString("address"));
        assertEquals("Scale", new JSONObject(page.rets.get(2).getString("device")).getString("name"));
        JSONObject finished = page.rets.get(3);
        assertEquals("DISCOVERY_FINISHED", finished.getString("status"));
        assertEquals(2, finished.getInt("devicesNum"));
        assertEquals(2, finished.getJSONArray("devices").length());

        // A second finish broadcast, and await(5) gives a fifth callback the chance to arrive;
        // none must, because the first finish already ended the scan callback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        page.await(5);
        assertEquals("the finish ends the scan callback", 4, page.rets.size());
    }

    @Test
    public void sentBytesReachThePeerAndItsEchoArrivesAsTextOrHex() throws Exception {
        connect(PRINTER);
        assertTrue(isConnected());
        Callbacks received = new Callbacks();
        module.jsmethod_receive(received.context("{}"));
        Callbacks sent = new Callbacks();
        // The peer echoes whatever is written, so each send shows up as a ret on the receive
        // context.
        module.jsmethod_send(sent.context("{\"sendData\":\"hello\"}"));
        received.await(1);
        // With isHex the text is parsed as hex before sending (bytes 0x48 0x69 0x21), and since
        // receive was not set to hex the echo comes back as the text "Hi!".
        module.jsmethod_send(sent.context("{\"sendData\":\"48 69 21\",\"isHex\":true}"));
        received.await(2);
        assertTrue(sent.rets.get(0).getBoolean("status"));
        assertEquals("hello", received.rets.get(0).getString("data"));
        assertEquals("Hi!", received.rets.get(1).getString("data"));

        Callbacks hex = new Callbacks();
        UZModuleContext receiving = hex.context("{\"isHex\":true}");
        module.jsmethod_receive(receiving);
        // Sent as plain text, so the bytes 0x41 0x42 for "A" and "B" reach the hex receiver as
        // "4142".
        module.jsmethod_send(sent.context("{\"sendData\":\"AB\"}"));
        hex.await(1);
        assertEquals("4142", hex.rets.get(0).getString("data"));

        module.jsmethod_disconnect(sent.context("{}"));
        assertFalse(isConnected());
        // The wait lets the reader thread notice the closed socket before the check below.
        Thread.sleep(500);
        // Calling success on the ended receive context directly: a second ret here would mean
        // disconnect had left it open.
        receiving.success(new JSONObject(), false);
        assertEquals("disconnect ends the receive callback", 1, hex.rets.size());
    }

    @Test
    public void sendAndReceiveWithoutConnectionGiveErr() throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_send(page.context("{\"sendData\":\"x\"}"));
        module.jsmethod_receive(page.context("{}"));
        for (int i = 0; i < 2; i++) {
            // Without a connection, send and receive each answer status false with the same
            // message, in call order.
            assertFalse(page.rets.get(i).getBoolean("status"));
            assertEquals("device not connect", page.errs.get(i).getString("msg"));
        }
    }

    @Test
    public void connectToAnUnknownAddressStaysDisconnected() throws Exception {
        connect("AA:BB:CC:DD:EE:FF");
        Thread.sleep(300);
        // The request is accepted, but 300 ms later no connection exists.
        assertFalse(isConnected());
    }

    @Test
    public void connectWithoutAValidAddressGivesErr() throws Exception {
        Callbacks page = new Callbacks();
        module.jsmethod_connect(page.context("{}"));
        module.jsmethod_connect(page.context("{\"address\":\"printer\"}"));
        assertEquals("invalid address", page.errs.get(1).getString("msg"));
        // A missing address and a malformed one both fail; the second one's err text is "invalid
        // address".
        assertFalse(page.rets.get(0).getBoolean("status"));
    }

    @Test
    public void connectWhileBluetoothIsOffNeitherCrashesNorConnects() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The connect attempt runs off the test thread, so exceptions are caught through the
        // default handler instead of failing the test directly.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.jsmethod_connect(new Callbacks().context("{\"address\":\"" + PRINTER + "\"}"));
        Thread.sleep(300);
        // The adapter and the handler are restored before the asserts so a failure cannot leak
        // them into other tests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
        assertFalse(isConnected());
    }

    @Test
    public void aReconnectStaysConnectedAndOnlyItsDevicesAclDisconnectDropsIt() throws Exception {
        connect(PRINTER);
        // A second connect to the same device must not drop the first connection.
        connect(PRINTER);
        Thread.sleep(300);
        // An ACL disconnect for the other device leaves the connection up; only the printer's own
        // disconnect ends it.
        for (String address : new String[] {"66:77:88:99:AA:BB", PRINTER}) {
            assertTrue(isConnected());
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Runs the main looper so the broadcast reaches the module's receiver before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(isConnected());
    }

    @Test
    public void closingThePageUnregistersTheModulesReceivers() {
        int registered = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        module.onClean();
        // onClean must unregister exactly two receivers.
        assertEquals(registered - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void theModuleLogsToItsSpplogsFolder() throws Exception {
        connect(PRINTER);
        File[] logs = new File(module.makeRealPath("fs://spplogs")).listFiles();
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // The file line has the form "time LEVEL tag: message", so this checks that a DEBUG line
        // tagged spputil with the printer address was written.
        assertTrue(text, text.contains("DEBUG spputil: 连接" + PRINTER));
    }

    @Test
    public void hexRules() {
        assertArrayEquals(new byte[] {0x48, 0x69, (byte) 0xAB}, SPPUtil.hexStringToBytes("48 69 ab"));
        // An odd digit count gets a leading zero: "ABC" becomes "0ABC", so 0x0A and 0xBC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, SPPUtil.hexStringToBytes("ABC"));
        assertArrayEquals(new byte[0], SPPUtil.hexStringToBytes(""));
        // Only the first n bytes are converted, so the third byte (7) is left out.
        assertEquals("00FF", SPPUtil.bytesToHexString(new byte[] {0, -1, 7}, 2));
    }
}
