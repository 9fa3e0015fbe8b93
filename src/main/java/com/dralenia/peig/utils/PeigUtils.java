package com.dralenia.peig.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.util.encoding.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class provide static helper methods for general purpose
 *
 */
public final class PeigUtils {

    private static final String LOG_TAG = "PeigUtils";

    private static final String FORMATTER_PATTERN = "dd.MM.yyyy, HH:mm";

    private static SimpleDateFormat sDateFormat;

    private PeigUtils() {
    }

    // ------------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------------

    public static String doBase64Digest(byte[] bytes) {
        // Returns null on any exception.
        PeigLocalSecurityProfile securityProfile = new PeigLocalSecurityProfile();
        try {
            return Base64.encode(PeigCoreMath.getHash(bytes, securityProfile.getLocalFactorBluetoothHelperHashMethod()));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null for null input, for data BitmapFactory cannot decode, and when decoding runs
     * out of memory.
     */
    public static Bitmap createBitmapFromByteArray(byte[] imageData) {
        if (imageData == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		} catch (OutOfMemoryError err) {
			Log.w(LOG_TAG, "Running out of memory while decoding image data.");
			bitmap = null;
		}

		return bitmap;
    }

    // ------------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------------

    /**
     * Applies the given alpha to the bitmap.
     *
     * @param bitmap original.
     * @param alpha  alpha value, only the lowest 8 bits are used.
     * @return the bitmap, or a mutable copy of it, with the alpha applied.
     */
    private static Bitmap adjustOpacity(Bitmap bitmap, int alpha) {
        // An immutable input is copied to ARGB_8888 and the copy is returned. A mutable input is
        // changed in place.
        Bitmap mutableBitmap;

        if (!bitmap.isMutable()) {
            mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mutableBitmap = bitmap;
        }
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the lowest 8 bits go into the alpha byte; e.g. 0x80 gives 0x80000000, and DST_IN
        // scales the existing alpha to about 50%.
        int colour = (alpha & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Built once from the language stored at first use, then shared by all callers; a later
     * language change takes effect only after initDateFormat. The context is not used.
     */
    private static SimpleDateFormat getDateFormat(Context context) {
        if (sDateFormat == null) {
            Locale loc = new Locale(PeigApplication.getPrefs().getLanguage());

            sDateFormat = new SimpleDateFormat(FORMATTER_PATTERN, loc);
        }
        return sDateFormat;
    }

	/**
	 * Call after the language changes to rebuild the cached formatter.
	 */
	public static void initDateFormat(Context context) {
		Locale loc = new Locale(PeigApplication.getPrefs().getLanguage());
		sDateFormat = new SimpleDateFormat(FORMATTER_PATTERN, loc);
	}

    public static String format(Context context, Date date) {
        return getDateFormat(context).format(date);
    }
}
