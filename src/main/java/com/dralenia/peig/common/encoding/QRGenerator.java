package com.dralenia.peig.common.encoding;

import android.graphics.Bitmap;

/**
 * QR codes as Android bitmaps. The code itself comes from {@link com.dralenia.util.QRGenerator},
 * whose opaque black and white pixels (kept as their low bytes) are turned back into colours.
 */
public final class QRGenerator {

	private QRGenerator() {
	}

	/**
	 * Returns a size x size bitmap of the QR code of the message, or null when it can't be encoded.
	 */
	public static Bitmap generate(String message, int size) {
		byte[] pixels = com.dralenia.util.QRGenerator.generate(message);
		if (pixels == null) {
			return null;
		}
		// The code is square.
		int side = (int) Math.round(Math.sqrt(pixels.length));
		int[] colors = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int grey = pixels[i] & 0xFF;
			colors[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
		}
		Bitmap bitmap = Bitmap.createBitmap(colors, side, side, Bitmap.Config.ARGB_8888);
		if (side == size) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, size, size, false);
	}
}
