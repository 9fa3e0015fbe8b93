package com.dralenia.peig.common.encoding;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
}
