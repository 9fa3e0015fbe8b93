package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.soltenix.app.R;

import java.util.EnumSet;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public class DecoderHandler extends Handler {

	private static final String TAG = DecoderHandler.class.getSimpleName();

	private final IDecoderToken mDecoderToken;
	private final DecodeThread mDecodeThread;
	private final CameraManager mCameraManager;
	private State mState;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public DecoderHandler(IDecoderToken decoderToken) {

		mDecoderToken = decoderToken;
		/**
		 * we currently only support QR_CODE
		 */
		final EnumSet<BarcodeFormat> DECODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

		mDecodeThread = new DecodeThread(decoderToken, DECODE_FORMATS, null);
		mDecodeThread.start();
		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass, so the first frame
		// and focus requests go out.
		mState = State.SUCCESS;

		mCameraManager = decoderToken.getCameraManager();
		// Start ourselves capturing previews and decoding.

		mCameraManager.startPreview();
		// Must follow startPreview, since it asks the camera for a preview frame.
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case R.id.auto_focus:
				// When one auto focus pass finishes, start another. This is the
				// closest thing to continuous AF.
				if (mState == State.PREVIEW) {
					// The focus loop re-arms only in PREVIEW, so it stops by itself after a
					// success or quitSynchronously.
					mCameraManager.requestAutoFocus(this, R.id.auto_focus);
				}
				break;
			case R.id.restart_preview:
				Log.d(TAG, "Got restart preview message");
				restartPreviewAndDecode();
				break;
			case R.id.decode_succeeded:
				Log.d(TAG, "Got decode succeeded message");
				// Leaving PREVIEW stops the focus loop; a later restart_preview resumes scanning
				// because the state is SUCCESS.
				mState = State.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode = bundle == null ? null
						: (Bitmap) bundle.getParcelable("barcode_bitmap");
				mDecoderToken.handleDecode((Result) message.obj, barcode);
				break;
			case R.id.decode_failed:
				// We're decoding as fast as possible, so when one decode fails,
				// start another.
				mState = State.PREVIEW;
				// This bypasses the SUCCESS guard in restartPreviewAndDecode, so each failed
				// decode requests exactly one new frame.
				mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
				break;
			case R.id.return_scan_result:
				Log.d(TAG, "Got return scan result message");
				break;
		}
	}

	public void quitSynchronously() {
		// DONE stops the focus loop and turns later restart_preview messages into no-ops.
		mState = State.DONE;
		mCameraManager.stopPreview();
		Message quit = Message.obtain(mDecodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// Wait at most half a second
			mDecodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		// Results the decode thread posted before it quit would otherwise still reach handleDecode
		// after shutdown.
		removeMessages(R.id.decode_failed);
	}

	/**
	 * Acts only from SUCCESS, so repeated restart requests while scanning do not queue a second
	 * frame request.
	 */
	void restartPreviewAndDecode() {
		if (mState == State.SUCCESS) {
			mState = State.PREVIEW;
			mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
			mCameraManager.requestAutoFocus(this, R.id.auto_focus);
			mDecoderToken.onRestartPreviewAndDecode();
		}
	}
}
