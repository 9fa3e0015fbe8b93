package com.dralenia.util;

import com.dralenia.common.log.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Utility class for QR code generation.
 */
public final class QRGenerator {

	private final static String TAG = "QRGenerator";
	private static int size = 400;

	private int height;
	private int width;
	private int[] rgb;

	/**
	 * Create and initialize QRGenerator object.
	 */
	private QRGenerator() {
	}

	/**
	 * Generate a QR code for a given message.
	 */
	public static byte[] generate(String message) {
		// Any failure yields null, including encoding errors, which leave rgb null so that
		// rgb.length throws.
		try {
			QRGenerator qr = new QRGenerator();
			qr.generate(message, size);
			int[] rgb = qr.getRgb();
			byte[] bytes = new byte[rgb.length];
			for (int i = 0; i < bytes.length; i++) {
				// Narrowing keeps only the low byte, so black 0xFF000000 becomes 0 and white
				// 0xFFFFFFFF becomes -1.
				bytes[i] = (byte) rgb[i];
			}
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates bit matrix with encoded message.
	 */
	public void generate(String message, int size) {
		// On a WriterException the error is only logged, and height, width and rgb keep their
		// earlier values.
		try {
			// convert string to bit matrix
			BitMatrix bitMatrix = new QRCodeWriter().encode(message, BarcodeFormat.QR_CODE, size, size);
			height = bitMatrix.getHeight();
			width = bitMatrix.getWidth();
			rgb = toBitmap(bitMatrix);
		} catch (WriterException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Convert bit matrix to bitmap using pixel colors (opaque black or white).
	 */
	private int[] toBitmap(BitMatrix matrix) {
		// Expects height and width to be set first, and holds one opaque ARGB value per matrix
		// cell.
		int[] bitMap = new int[height * width];
		int offset = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					bitMap[offset] = 0xFF000000;
				} else {
					bitMap[offset] = 0xFFFFFFFF;
				}
				offset++;
			}
		}
		return bitMap;
	}

	/**
	 * Return bitmap height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Return bitmap width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Return bitmap.
	 */
	public int[] getRgb() {
		return rgb;
	}
}
