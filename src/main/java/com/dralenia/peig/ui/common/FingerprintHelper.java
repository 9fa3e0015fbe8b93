/*
 * Runs a blocking fingerprint check backed by Android Keystore AES keys. Construction looks up the
 * FingerprintManager. When hardware and an enrolled fingerprint exist, it creates two keys and a
 * CBC cipher bound to the default key, wrapped as the CryptoObject. authenticate() then starts the
 * system scan and polls until one of the callbacks stores a one-byte result: {1} for success, {0}
 * for an error or a rejected finger. getResult() returns that byte array, or null when
 * authentication was unavailable.
 */
package com.dralenia.peig.ui.common;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;

import io.soltenix.app.R;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager mFingerprintManager;
    private Context context;
    /** Alias for our key in the Android Key Store */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    /**
     * Alias of the key the cipher is bound to. It is created with invalidation on new biometric
     * enrollment (applied on API 24+), so a later enrollment makes cipher setup fail and leaves
     * the CryptoObject null.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    private static final String TAG = "FingerprintHelper";
    private KeyGenerator mKeyGenerator;
    private KeyStore mKeyStore;
    private FingerprintManager.CryptoObject mCryptoObject = null;
    private CancellationSignal mCancellationSignal = null;
    /**
     * volatile because the result is written from the authentication callbacks and read by the
     * thread waiting in authenticate(); null means no outcome yet.
     */
    private volatile byte[] result = null;

    public FingerprintHelper(Context context) {
        this.context = context;
        mFingerprintManager = PeigApplication.getInstance().getSystemService(FingerprintManager.class);
        initCryptoObject();
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null
                && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void authenticate() {

        boolean fingerprintAuthAvailable = isFingerprintAuthAvailable();
        Log.d(TAG, "isFingerprintAuthAvailable=" + fingerprintAuthAvailable);
        if (fingerprintAuthAvailable) {
            // Clearing the result before starting is what makes the wait loop below block until a
            // fresh callback arrives.
            result = null;
            mCancellationSignal = new CancellationSignal();
            // mCryptoObject may be null when key setup found an invalidated key; the scan is then
            // started without a crypto binding.
            mFingerprintManager.authenticate(mCryptoObject, mCancellationSignal, 0 /* flags */, this, null);
            // Waits in 100 ms steps. Interruptions are swallowed, so only a callback that stores a
            // result ends the wait. Help messages store none, so the loop keeps waiting through
            // them.
            while(result == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // Cancelling once an outcome is known stops the scan if it is still running, so this
            // attempt delivers no further callbacks.
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        } else {
            result = null;
        }
    }

    public byte[] getResult() {
        return result;
    }


    private void resume(byte[] result) {
        this.result = result;
    }
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log.d(TAG, "onAuthenticationError, " + errString);
        showError(errString);
        // Any error ends the wait with the failure byte {0}, the same value as an unrecognized
        // finger.
        resume(new byte[] {0});
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.d(TAG, "onAuthenticationHelp, " + helpString);
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        Log.d(TAG, "onAuthenticationFailed");
        showError(context.getString(
                R.string.fingerprint_not_recognized));
        resume(new byte[] {0});
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log.d(TAG, "onAuthenticationSucceeded");
        resume(new byte[] {1});
    }

    private void showError(CharSequence error) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }

    private void initCryptoObject() {

        // Without hardware or enrolled fingerprints nothing is set up, leaving the keystore,
        // generator and CryptoObject null.
        if (isFingerprintAuthAvailable()) {
            try {
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }

            try {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            Cipher cipher;
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            // Both keys are generated on every construction; only the default one is used for the
            // cipher.
            createKey(DEFAULT_KEY_NAME, true);
            createKey(KEY_NAME_NOT_INVALIDATED, false);

            // A false return means the default key was permanently invalidated, and the
            // CryptoObject then stays null.
            if(initCipher(cipher, DEFAULT_KEY_NAME)) {
                mCryptoObject = new FingerprintManager.CryptoObject(cipher);
            } else {
                result = null;
            }
        }
    }

    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // The Android keystore must be loaded before getKey; load(null) takes no stream or
            // password.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        }  catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }



    /**
     * Generates an AES key under the given alias for encryption and decryption with CBC and PKCS7
     * padding, and requires user authentication before the key can be used. The invalidation flag
     * is applied only on API 24 and above. Any failure is rethrown unchecked.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            // Require the user to authenticate with a fingerprint to authorize every use
                            // of the key
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

                mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
