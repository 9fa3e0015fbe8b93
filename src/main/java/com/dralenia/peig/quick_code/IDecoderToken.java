package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.os.Handler;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

/**
 * The owner of a scan: DecoderHandler and DecodeThread reach the camera, the result handler and
 * the result point view through it.
 */
public interface IDecoderToken {

	/**
	 * @return the handler that receives decode_succeeded and decode_failed
	 */
	Handler getHandler();

	CameraManager getCameraManager();

	void handleDecode(Result rawResult, Bitmap barcode);

	ResultPointCallback getResultPointCallback();

	void onRestartPreviewAndDecode();
}
