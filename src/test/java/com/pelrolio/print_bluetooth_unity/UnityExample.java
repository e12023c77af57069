/*
 * Drives PrinterConnectorBlueTooth under Robolectric as a Unity game would. A shadow adapter holds
 * two paired printers, and the socket of the first one has its output piped into an in-memory
 * buffer. A proxy implements PluginCallback and logs each callback to calls, so tests compare the
 * log as text. Callers use start or connect, then print, then read what reached the printer with
 * printed. connect and disconnect also send the link broadcasts. run prints a sample page and
 * saves its bytes.
 */
package com.pelrolio.print_bluetooth_unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.pelrolio.my_library_common.EDither;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

/** Stands in for Unity: calls the plug-in as a game does, printing each callback. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    final BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    /**
     * The pipe holds 1 << 20 bytes, because the writes happen on the test thread and would block
     * once the pipe is full, before printed() drains it.
     */
    final PipedInputStream paper = new PipedInputStream(1 << 20);
    /**
     * Only this socket, on Printer 1, has an output stream wired to paper.
     */
    final BluetoothSocket socket = first.createRfcommSocketToServiceRecord(null);
    final StringBuilder calls = new StringBuilder();
    final PluginCallback unity = (PluginCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{PluginCallback.class}, (proxy, method, args) -> {
                // args is null for the methods that take no arguments, so OnDisconnect is logged
                // bare, while OnConnected is logged as OnConnected[Printer 1, 00:11:22:33:44:55].
                String call = method.getName() + (args == null ? "" : Arrays.toString(args));
                System.out.println(call);
                calls.append(call).append('\n');
                // Returns null because every callback returns void.
                return null;
            });

    public UnityExample() throws IOException {
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(first).setName("Printer 1");
        shadowOf(second).setName("Printer 2");
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        // Connecting the pipe here makes each byte written to the socket readable from paper.
        shadowOf(socket).setOutputStream(new PipedOutputStream(paper));
    }

    void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, first));
        // Idling the main looper runs the registered receivers before this returns, so their
        // callbacks are already logged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    PrinterConnectorBlueTooth start() {
        PrinterConnectorBlueTooth plugin = new PrinterConnectorBlueTooth();
        plugin.StartPrinter(unity, Robolectric.setupActivity(Activity.class));
        return plugin;
    }

    PrinterConnectorBlueTooth connect() {
        PrinterConnectorBlueTooth plugin = start();
        plugin.Connect(first.getAddress());
        // Connect alone does not bring the link up. This broadcast for Printer 1 reports that it
        // is up, as the stack would.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        return plugin;
    }

    void disconnect(PrinterConnectorBlueTooth plugin) {
        plugin.Disconnect();
        // Sends the request first and the link-down second, giving OnStartDisconnect then
        // OnDisconnect in the log.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    byte[] printed() throws IOException {
        // Reads only what is buffered now, draining it so the next call sees only newer output.
        byte[] bytes = new byte[paper.available()];
        paper.read(bytes);
        return bytes;
    }

    @Test
    public void run() throws IOException {
        PrinterConnectorBlueTooth plugin = connect();
        // Each print can be set with a system property such as text, barcode, qr, image or align,
        // and otherwise uses the default shown.
        plugin.PrintBytes((System.getProperty("text", "Hello") + "\n").getBytes());
        plugin.PrintBarcode(System.getProperty("barcode", "UNITY-0001"), 80, 2);
        plugin.PrintQRcode(System.getProperty("qr", "Unity"), 200);
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image", "src/test/resources/logo.png")));
        plugin.PrintImage(image, 384, System.getProperty("align", "center"));
        plugin.PrintImage(BitmapFactory.decodeByteArray(image, 0, image.length), EDither.THRESHOLD);
        plugin.CutPage();
        disconnect(plugin);
        byte[] out = printed();
        Files.write(Paths.get("target/printer-output.bin"), out);
        System.out.println(out.length + " bytes printed: target/printer-output.bin");
    }
}
