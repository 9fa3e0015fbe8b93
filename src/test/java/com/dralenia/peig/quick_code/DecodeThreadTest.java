package com.dralenia.peig.quick_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodeThreadTest {

    private static final String CODE = "dralenia://callback?authId=A1&r3Url=http://aim.test/AIM/services/R3";

    private DecoderHandler decoderHandler;
    private Result decoded;

    @Test
    public void previewFrameWithQrCodeReachesTheScannerAsText() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Application context = RuntimeEnvironment.getApplication();
        final CameraManager cameraManager = new CameraManager(context, new View(context));
        cameraManager.setManualFramingRect(200, 200);
        cameraManager.openDriver(new SurfaceView(context).getHolder());

        decoderHandler = new DecoderHandler(new IDecoderToken() {
            public Handler getHandler() { return decoderHandler; }
            public CameraManager getCameraManager() { return cameraManager; }
            public void handleDecode(Result rawResult, Bitmap barcode) { decoded = rawResult; }
            public ResultPointCallback getResultPointCallback() { return null; }
            public void onRestartPreviewAndDecode() { }
        });

        // A camera frame (NV21) showing the code inside the framing rectangle: a white frame first,
        // which the decoder answers with decode_failed, then the code.
        Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        shadowOf(cameraManager.getCamera()).invokePreviewCallback(frame.clone());

        Rect rect = cameraManager.getFramingRectInPreview();
        int side = Math.min(rect.width(), rect.height());
        BitMatrix matrix = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[(rect.top + y) * size.width + rect.left + x] = matrix.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (decoded == null && System.currentTimeMillis() < deadline) {
            shadowOf(cameraManager.getCamera()).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        decoderHandler.quitSynchronously();

        assertNotNull("no decode_succeeded", decoded);
        assertEquals(CODE, decoded.getText());
        assertEquals(BarcodeFormat.QR_CODE, decoded.getBarcodeFormat());
    }
}
