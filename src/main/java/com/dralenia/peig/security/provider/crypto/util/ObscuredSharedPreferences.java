/*
 * Stores byte values in settings as Base64 text, encrypted with PBEWithMD5AndDES. The key comes
 * from a fixed password and the salt from the device's ANDROID_ID, so stored values depend on that
 * ID. getBytes reads, decodes and decrypts; putBytes encrypts, encodes and writes. encrypt and
 * decrypt apply the same scheme to UTF-8 strings.
 */
package com.dralenia.peig.security.provider.crypto.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.dralenia.peig.utils.IdentityPreferences;
import com.dralenia.security.provider.crypto.util.AbstractSharedPreferences;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ObscuredSharedPreferences extends AbstractSharedPreferences {

    protected static final String UTF8 = "utf-8";

    private static final String SHARED_FILE = "seed";

    // PBE password; the device's ANDROID_ID is used as salt
    private static final char[] SEKRIT = "PLACEHOLDER_SECRET".toCharArray();

    protected Context mContext;

    public ObscuredSharedPreferences(Context c) {
        this.mContext = c;
    }

    @Override
    public byte[] getBytes(String key, byte[] defVal) {
        String value = IdentityPreferences.readFromSettings(mContext, key, null);
        // A missing key returns defVal without decrypting; DEFAULT decoding accepts text with or
        // without line breaks.
        return value != null ? this.crypt(Cipher.DECRYPT_MODE,
                Base64.decode(value, Base64.DEFAULT)) : defVal;
    }

    @Override
    public void putBytes(String key, byte[] value) {
        // NO_WRAP keeps the stored string on one line.
        String sValue = Base64.encodeToString(
                this.crypt(Cipher.ENCRYPT_MODE, value), Base64.NO_WRAP);
        IdentityPreferences.writeToSettings(mContext, key, sValue);
    }

    @Override
    public void commit() {
        // putBytes already writes each value to settings, so there is nothing left to flush.
        return;
    }

    /**
     * Builds a new key and cipher on every call; any failure, such as bad padding after a salt
     * change, is rethrown unchecked.
     */
    private byte[] crypt(int mode, byte[] bytes) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Salt is the UTF-8 bytes of ANDROID_ID, with 20 iterations; both modes must use the
            // same values to round-trip.
            pbeCipher.init(mode, key, new PBEParameterSpec(
                    Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
            return pbeCipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected String encrypt(String value) {
        try {
            // Null is encrypted as empty input, which padding still turns into one 8-byte block.
            final byte[] bytes = value != null ? value.getBytes(UTF8)
                    : new byte[0];
            return new String(Base64.encode(crypt(Cipher.ENCRYPT_MODE, bytes),
                    Base64.NO_WRAP), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected String decrypt(String value) {
        try {
            // Null is treated as empty ciphertext.
            final byte[] bytes = value != null ? Base64.decode(value,
                    Base64.DEFAULT) : new byte[0];
            return new String(crypt(Cipher.DECRYPT_MODE, bytes), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new instance of ObscuredSharedPreferences
     *
     * @param context The context
     * @return An obscured shared preferences
     */
    public static ObscuredSharedPreferences newInstance(Context context) {
        return new ObscuredSharedPreferences(context);
    }
}
