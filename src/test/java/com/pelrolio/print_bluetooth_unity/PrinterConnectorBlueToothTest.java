package com.pelrolio.print_bluetooth_unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelrolio.my_library_common.EDither;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectorBlueToothTest {

    private static final String BOTH = "OnGetListDeviceSuccess[Printer 1#00:11:22:33:44:55$Printer 2#00:11:22:33:44:66$]\n";
    private final UnityExample phone = new UnityExample();

    public PrinterConnectorBlueToothTest() throws Exception {
    }

    /** The dots of the raster in out, row by row: 0 black, -1 white. */
    private static int[] dots(byte[] out) {
        int[] dots = new int[(out.length - 8) * 8];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (out[8 + i / 8] >> 7 - i % 8 & 1) - 1;
        }
        return dots;
    }

    private static int whiteDots(byte[] out) {
        return -Arrays.stream(dots(out)).sum();
    }

    private static String decode(byte[] out) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(out[4] * 8, (out.length - 8) / out[4], dots(out))))).getText();
    }

    @Test
    public void startAndRefreshListThePairedPrintersOrSayWhyNot() {
        PrinterConnectorBlueTooth plugin = phone.start();
        phone.adapter.setBondedDevices(Collections.emptySet());
        plugin.GetListDevice();
        phone.adapter.setEnabled(false);
        plugin.GetListDevice();
        assertEquals(BOTH + "OnNotFoundAnyDevice\nOnBluetoothNotOpen\n", phone.calls.toString());
    }

    @Test
    public void aFailedConnectIsReported() throws Exception {
        phone.socket.close();
        phone.start().Connect(phone.first.getAddress());
        assertEquals(BOTH + "OnCanNotConnectDevice\n", phone.calls.toString());
    }

    @Test
    public void printBytesAndCutPageReachThePrinterWhoseLinkWasUp() throws Exception {
        PrinterConnectorBlueTooth plugin = phone.start();
        plugin.Connect(phone.first.getAddress());
        plugin.PrintBytes("Hi".getBytes());
        plugin.CutPage();
        assertEquals("Hi\n\n\u001DV\u0001", new String(phone.printed()));
    }

    @Test
    public void barcodeIsCode128HeightDotsTallWithModulesPressDotsWide() throws Exception {
        phone.connect().PrintBarcode("PRINT-128", 60, 3);
        byte[] out = phone.printed();
        assertEquals(60, out[6]);
        assertEquals("PRINT-128", decode(out));
        int[] dots = dots(out);
        for (int x = 0; x < out[4] * 8; x++) {
            assertEquals(dots[x - x % 3], dots[x]);
        }
    }

    @Test
    public void qrCodeIsSizeDotsSquareAndDecodes() throws Exception {
        phone.connect().PrintQRcode("Table 7", 150);
        byte[] out = phone.printed();
        assertEquals(8 + 19 * 150, out.length);
        assertEquals("Table 7", decode(out));
    }

    @Test
    public void encodedImageIsScaledToWidthBetweenAlignments() throws Exception {
        PrinterConnectorBlueTooth plugin = phone.connect();
        byte[] logo = Files.readAllBytes(Paths.get("src/test/resources/logo.png"));
        String[] aligns = {"left", "center", "right"};
        for (int i = 0; i < 3; i++) {
            plugin.PrintImage(logo, 200, aligns[i]);
            byte[] out = phone.printed();
            assertArrayEquals(new byte[]{0x1B, 0x61, (byte) i, 0x1D, 0x76, 0x30, 0, 25, 0, 100, 0}, Arrays.copyOf(out, 11));
            assertArrayEquals(new byte[]{0x1B, 0x61, 0}, Arrays.copyOfRange(out, 11 + 25 * 100, out.length));
        }
    }

    @Test
    public void bitmapIsDitheredByModeAndFitsThePaper() throws Exception {
        PrinterConnectorBlueTooth plugin = phone.connect();
        Bitmap grey = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF646464);
        plugin.PrintImage(grey, EDither.THRESHOLD);
        assertEquals(0, whiteDots(phone.printed()));
        plugin.PrintImage(grey, EDither.FLOYD_STEINBERG);
        assertEquals(0x64 / 255.0, whiteDots(phone.printed()) / 1024.0, 0.03);
        plugin.PrintImage(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888), EDither.FLOYD_STEINBERG);
        byte[] out = phone.printed();
        assertArrayEquals(new byte[]{72, 0, 57, 0}, Arrays.copyOfRange(out, 4, 8));
        assertEquals(576 * 57, whiteDots(out));
    }

    @Test
    public void connectAndDisconnectReportOnlyThePrintersLinkAndCloseIt() {
        phone.start().Connect("00:11:22:33:44:66"); // a plug-in on Printer 2
        phone.disconnect(phone.connect());
        assertEquals(false, phone.socket.isConnected());
        assertEquals(BOTH + BOTH + "OnConnected[Printer 1, 00:11:22:33:44:55]\nOnStartDisconnect\nOnDisconnect\n", phone.calls.toString());
    }
}
