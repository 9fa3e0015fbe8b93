package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dralenia.common.log.Log;
import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import io.soltenix.app.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper thread. A R.id.decode message carries the YUV frame
 * as obj and its width and height as arg1 and arg2 (CameraManager.requestPreviewFrame sends it
 * so). The answer goes to the token's handler: R.id.decode_succeeded with the Result as obj and
 * a thumbnail under "barcode_bitmap", or R.id.decode_failed. R.id.quit ends the thread.
 */
public class DecodeThread extends Thread {

	private static final String TAG = "DecodeThread";
	public static final String BARCODE_BITMAP = "barcode_bitmap";

	private final IDecoderToken mDecoderToken;
	private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final CountDownLatch mHandlerInitLatch = new CountDownLatch(1);
	private Handler mHandler;

	/**
	 * @param decodeFormats formats to look for, or null for every format of the reader
	 * @param characterSet the character set of the codes, or null to let the reader guess
	 */
	public DecodeThread(IDecoderToken decoderToken, Collection<BarcodeFormat> decodeFormats, String characterSet) {
		super(TAG);
		mDecoderToken = decoderToken;
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		ResultPointCallback resultPointCallback = decoderToken.getResultPointCallback();
		if (resultPointCallback != null) {
			mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
		}
	}

	/**
	 * Waits until the thread has its looper, so it may be called right after start().
	 */
	public Handler getHandler() {
		try {
			mHandlerInitLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return mHandler;
	}

	@Override
	public void run() {
		Looper.prepare();
		final MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(mHints);
		mHandler = new Handler(Looper.myLooper()) {
			private boolean running = true;

			@Override
			public void handleMessage(Message message) {
				if (!running) {
					return;
				}
				if (message.what == R.id.decode) {
					decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					running = false;
					Looper.myLooper().quit();
				}
			}
		};
		mHandlerInitLatch.countDown();
		Looper.loop();
	}

	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = buildLuminanceSource(data, width, height);
		if (source != null) {
			try {
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				reader.reset();
			}
		}

		Handler handler = mDecoderToken.getHandler();
		if (handler == null) {
			return;
		}
		if (rawResult != null) {
			Log.d(TAG, "Found barcode " + rawResult.getBarcodeFormat());
			Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable(BARCODE_BITMAP, thumbnail(source));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}

	/**
	 * Only the part of the frame under the framing rectangle is read; the whole frame when the
	 * camera has no such rectangle yet or it does not fit the frame.
	 */
	private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		CameraManager cameraManager = mDecoderToken.getCameraManager();
		Rect rect = cameraManager == null ? null : cameraManager.getFramingRectInPreview();
		if (rect == null || rect.left < 0 || rect.top < 0 || rect.right > width || rect.bottom > height
				|| rect.isEmpty()) {
			rect = new Rect(0, 0, width, height);
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}

	private static Bitmap thumbnail(PlanarYUVLuminanceSource source) {
		int[] pixels = source.renderThumbnail();
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
	}
}
