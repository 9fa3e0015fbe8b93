package com.dralenia.peig.common.encoding;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRGeneratorTest {

    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void theBitmapHasTheAskedSizeAndReadsBackAsTheText() throws Exception {
        String text = "dralenia://callback?authId=a1&r3Url=http%3A%2F%2Faim.example%2FAIM%2Fservices%2FR3&type=qr";

        Bitmap full = QRGenerator.generate(text, 400);
        Bitmap scaled = QRGenerator.generate(text, 250);

        assertEquals(400, full.getWidth());
        assertEquals(400, full.getHeight());
        assertEquals(text, read(full));
        assertEquals(250, scaled.getWidth());
        assertEquals(text, read(scaled));
    }

    @Test
    public void theBitmapIsTheCodeItselfNotItsMirror() throws Exception {
        String text = "dralenia://callback?authId=a1&type=qr";
        Bitmap bitmap = QRGenerator.generate(text, 400);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                assertEquals(x + "," + y, code.get(x, y), bitmap.getPixel(x, y) == Color.BLACK);
            }
        }
    }
}
