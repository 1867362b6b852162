/*
 * Calls each TcpPrinter method from end to end. send() posts a JSON message to the androidBridge
 * JavaScript interface, the way the page does. answer() then waits until the WebView's last
 * evaluated script names that callback id, and parses the JSON between the script's outer
 * parentheses. Each test instance gets a fresh activity from MainActivityTest.launch(), so the
 * WebView, the adapter and the call counter belong to one test. Network jobs aim at real loopback
 * ServerSockets, while Bluetooth and connectivity state are set through Robolectric shadows.
 */
package com.torreza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each TcpPrinter job called the way the app's web page calls it, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class TcpPrinterPluginTest {
    private static final byte[] TICKET = "\u001b@Hola\n".getBytes();
    /**
     * NO_WRAP leaves out line breaks, so the ticket travels as a single Base64 run.
     */
    private static final String TICKET_B64 = Base64.encodeToString(TICKET, Base64.NO_WRAP);

    /**
     * Field initializers run for each test instance in the order they are declared, so webView and
     * adapter depend on this activity already existing.
     */
    private final MainActivity activity = MainActivityTest.launch();
    private final WebView webView = activity.getBridge().getWebView();
    private final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Gives each callbackId in a test a unique number: the first send() uses call1, the next
     * call2.
     */
    private int calls;

    /** Runs the main looper until the value is there. */
    private static <T> T await(Callable<T> value) throws Exception {
        // Allows up to 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus idle time
        // before giving up. The sleep lets other threads make progress before the looper is
        // drained again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            // A null result means "not yet", so a Callable can never return null as a real value.
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private String send(String method, JSONObject options) throws Exception {
        String id = "call" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "TcpPrinter").put("methodName", method).put("options", options).toString());
        return id;
    }

    /** The answer that the page gets through window.Capacitor.fromNative(...). */
    private JSONObject answer(String id) throws Exception {
        String js = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recent script is checked, so a later evaluation can hide an earlier
            // answer. The quotes around the id keep "call1" from matching call10.
            return last != null && last.contains("\"" + id + "\"") ? last : null;
        });
        // Takes the text from the first '(' to the last ')', which is the object passed to
        // fromNative; data and error are fields of that object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        return answer(send(method, options)).getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        return answer(send(method, options)).getJSONObject("error").getString("code");
    }

    private static JSONObject at(ServerSocket printer) throws Exception {
        return new JSONObject().put("ip", "127.0.0.1").put("puerto", printer.getLocalPort());
    }

    /**
     * The port is bound and then closed on return, so connections to it are normally refused. This
     * is used where the call must fail or must not reach a printer.
     */
    private static JSONObject closedPort() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return at(printer);
        }
    }

    @Test
    public void print() throws Exception {
        // The backlog of 1 still queues the plugin's connection. Ok comes back before the test
        // accepts it, so the bytes sit in the connection's buffer, and readAllBytes ends only once
        // the plugin has closed its side.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(true, data("print", at(printer).put("bytesBase64", TICKET_B64)).get("ok"));
            try (Socket received = printer.accept()) {
                assertArrayEquals(TICKET, received.getInputStream().readAllBytes());
            }
        }
        assertEquals("SIN_IP", error("print", new JSONObject().put("bytesBase64", TICKET_B64)));
        // Both data cases use a closed port, so getting SIN_DATOS rather than ERROR_IMPRESION
        // means the data check must take precedence over the failed connection.
        assertEquals("SIN_DATOS", error("print", closedPort().put("bytesBase64", "")));
        assertEquals("SIN_DATOS", error("print", closedPort().put("bytesBase64", "A")));
        assertEquals("ERROR_IMPRESION", error("print", closedPort().put("bytesBase64", TICKET_B64)));
    }

    @Test
    public void probar() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(true, data("probar", at(printer)).get("ok"));
        }
        // An unreachable printer is reported as ok false, not as an error code.
        assertEquals(false, data("probar", closedPort()).get("ok"));
        assertEquals("SIN_IP", error("probar", new JSONObject()));
    }

    @Test
    public void scan() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
             ServerSocket second = new ServerSocket(first.getLocalPort(), 50, InetAddress.getByName("127.0.0.5"))) {
            JSONObject options = new JSONObject().put("subred", "127.0.0").put("puerto", first.getLocalPort());
            // Only hosts in 127.0.0.x that accept on the port are listed, and they are expected in
            // ascending order.
            assertEquals("[\"127.0.0.2\",\"127.0.0.5\"]", data("scan", options).getJSONArray("encontradas").toString());
        }
        assertEquals("SIN_SUBRED", error("scan", new JSONObject()));
        // A value with four parts does not count as a subnet, so subred has to be three octets.
        assertEquals("SIN_SUBRED", error("scan", new JSONObject().put("subred", "127.0.0.0")));
    }

    @Test
    public void infoRed() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi so that infoRed reports wifi true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        assertEquals("{\"wifi\":true,\"ip\":\"192.168.1.23\",\"prefijo\":24}", data("infoRed", new JSONObject()).toString());

        // With no active network info, the answer holds only wifi false and has no ip or prefijo
        // keys.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"wifi\":false}", data("infoRed", new JSONObject()).toString());
    }

    /** Two paired printers, the second without a name. */
    private void pairPrinters() {
        BluetoothDevice named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(named).setName("Termica");
        // The second device has no name set, so it tests how a missing name is handled.
        shadowOf(adapter).setBondedDevices(Set.of(named, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        shadowOf(adapter).setEnabled(true);
    }

    private void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private static Set<String> devices(JSONObject data) throws Exception {
        JSONArray list = data.getJSONArray("dispositivos");
        Set<String> devices = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            // Joining the name and MAC into one string and collecting them in a set makes the
            // check ignore list order.
            devices.add(list.getJSONObject(i).getString("nombre") + " " + list.getJSONObject(i).getString("mac"));
        }
        return devices;
    }

    @Test
    public void listBluetooth() throws Exception {
        grantBluetooth();
        pairPrinters();
        // The unnamed device comes back with its MAC in place of nombre.
        assertEquals(Set.of("Termica 00:11:22:33:44:55", "66:77:88:99:AA:BB 66:77:88:99:AA:BB"),
            devices(data("listBluetooth", new JSONObject())));
        shadowOf(adapter).setEnabled(false);
        // With the permission granted, a disabled adapter alone gives BLUETOOTH_APAGADO.
        assertEquals("BLUETOOTH_APAGADO", error("listBluetooth", new JSONObject()));
    }

    /** Asks for the list without the permission and answers the request that goes out through Capacitor. */
    private JSONObject listAfterPermission(boolean grant) throws Exception {
        pairPrinters();
        String id = send("listBluetooth", new JSONObject());
        // No permission is granted at this point, so the call must first raise a permission
        // request, which is awaited here.
        PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        // Permissions are granted in the shadow before the result is delivered, so any later
        // permission check sees them.
        if (grant) grantBluetooth();
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result array has one entry for each of the two permissions granted in
        // grantBluetooth().
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        return answer(id);
    }

    @Test
    public void listBluetoothOnceGranted() throws Exception {
        assertEquals(2, devices(listAfterPermission(true).getJSONObject("data")).size());
    }

    @Test
    public void listBluetoothDenied() throws Exception {
        assertEquals("SIN_PERMISO", listAfterPermission(false).getJSONObject("error").getString("code"));
    }

    @Test
    public void printBluetooth() throws Exception {
        grantBluetooth();
        // The adapter has to be enabled, otherwise the call would fail before writing.
        shadowOf(adapter).setEnabled(true);
        // The option carries a lower-case MAC, while the lookup below uses upper case because
        // getRemoteDevice rejects lower-case addresses.
        JSONObject options = new JSONObject().put("mac", "aa:bb:cc:dd:ee:ff").put("bytesBase64", TICKET_B64);
        assertEquals(true, data("printBluetooth", options).get("ok"));
        // Robolectric hands out one shared RFCOMM socket: the one the plugin wrote to.
        BluetoothSocket socket = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").createRfcommSocketToServiceRecord(null);
        // Reads exactly the ticket's length from the socket sink, so extra trailing bytes would go
        // unnoticed.
        assertArrayEquals(TICKET, shadowOf(socket).getOutputStreamSink().readNBytes(TICKET.length));
        // Leaving out the mac gives SIN_MAC, even though the ticket data is present.
        assertEquals("SIN_MAC", error("printBluetooth", new JSONObject().put("bytesBase64", TICKET_B64)));
    }
}
