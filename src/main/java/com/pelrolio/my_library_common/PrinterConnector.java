/*
 * Turns a picture, an encoded image, a CODE_128 barcode or a QR code into a packed one-bit raster
 * and sends it through the abstract PrintBytes, which a subclass implements for its link to a
 * printer. The encoded-image and code paths all end in PrintImage(Bitmap, EDither, int), which
 * scales, converts to black dots and sends a header followed by the rows. StartPrinter keeps the
 * activity as mContext for subclasses.
 */
package com.pelrolio.my_library_common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public abstract class PrinterConnector {

    public String TAG;
    protected Context mContext;
    protected String namePrinter;

    public void StartPrinter(Activity act) {
        mContext = act;
    }

    public abstract void GetListDevice();
    public abstract void Disconnect();
    public abstract void PrintImage(Bitmap image, EDither mode);
    public abstract void PrintBytes(byte[] bytes);
    public abstract void CutPage();
    protected abstract void BeginListenData();

    /** paperWidth is in mm, at 8 dots a mm; a wider image is scaled down to it. */
    public void PrintImage(Bitmap image, EDither mode, int paperWidth) {
        // Dots across are paperWidth times 8, keeping the aspect ratio: with paperWidth 72 a
        // 1000x100 image becomes 576 wide and 100*576/1000 = 57.6, truncated to 57 rows.
        if (image.getWidth() > paperWidth * 8) {
            image = Bitmap.createScaledBitmap(image, paperWidth * 8, image.getHeight() * paperWidth * 8 / image.getWidth(), true);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Rounds up so a partial last byte is kept: 10 dots take 2 bytes, and the 6 unused bits
        // stay 0, which prints white.
        int rowBytes = (width + 7) / 8;
        // Floyd-Steinberg's error, with a dot of margin each side and a row below.
        int stride = width + 2;
        float[] spread = new float[stride * (height + 1)];
        byte[] rows = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luminance over white paper: a transparent pixel is white.
                int c = image.getPixel(x, y);
                // Offset by 1 for the left margin column, so writing to x-1 at x = 0 stays in the
                // array.
                int i = y * stride + x + 1;
                // Fully transparent gives 255 whatever the colour, and opaque black gives 0, plus
                // any error carried in from earlier pixels.
                float gray = spread[i] + 255 - Color.alpha(c) / 255f
                        * (255 - 0.299f * Color.red(c) - 0.587f * Color.green(c) - 0.114f * Color.blue(c));
                if (gray < 128) {
                    // The leftmost dot of each byte is its highest bit, and a set bit is a black
                    // dot.
                    rows[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
                if (mode == EDither.FLOYD_STEINBERG) {
                    // The error is gray minus the value actually printed, 0 or 255. It goes 7/16
                    // to the right, 3/16 below-left, 5/16 below and 1/16 below-right. Under
                    // THRESHOLD spread stays all zero.
                    float error = gray < 128 ? gray : gray - 255;
                    spread[i + 1] += error * 7 / 16;
                    spread[i + stride - 1] += error * 3 / 16;
                    spread[i + stride] += error * 5 / 16;
                    spread[i + stride + 1] += error / 16;
                }
            }
        }
        // Four fixed bytes, then the row width in bytes and the height in dots, each with its low
        // byte first: 576x57 gives 72, 0, 57, 0.
        PrintBytes(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        PrintBytes(rows);
    }

    public void PrintImage(byte[] data, int width, String align, int paperWidth) {
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Scales to width dots with the same aspect ratio, so a 400x200 image at width 200 becomes
        // 200x100.
        image = Bitmap.createScaledBitmap(image, width, image.getHeight() * width / image.getWidth(), true);
        // Alignment is 1 for center, 2 for right and 0 for anything else. It is reset to 0 after
        // the image, so later output is not aligned too.
        PrintBytes(new byte[]{0x1B, 0x61, (byte) ("center".equals(align) ? 1 : "right".equals(align) ? 2 : 0)});
        PrintImage(image, EDither.FLOYD_STEINBERG, paperWidth);
        PrintBytes(new byte[]{0x1B, 0x61, 0});
    }

    public void PrintBarcode(String content, int height, int press, int paperWidth) {
        PrintCode(content, BarcodeFormat.CODE_128, 0, height, press, paperWidth);
    }

    public void PrintQRcode(String content, int size, int paperWidth) {
        PrintCode(content, BarcodeFormat.QR_CODE, size, size, 1, paperWidth);
    }

    private void PrintCode(String content, BarcodeFormat format, int width, int height, int press, int paperWidth) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
            // Each matrix column is repeated press times across, so a module is press dots wide,
            // while rows map one to one.
            Bitmap image = Bitmap.createBitmap(matrix.getWidth() * press, matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setPixel(x, y, matrix.get(x / press, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // The pixels are only black or white, so a plain threshold is enough.
            PrintImage(image, EDither.THRESHOLD, paperWidth);
        } catch (Exception e) {
            // On a failure it logs and prints nothing.
            Log.i(TAG, e.toString());
        }
    }
}
