/*
 * Runs one fingerprint scan, shows its progress in an icon and a status text, and reports the
 * final outcome to a Callback. startListening starts the scan and shows the tinted fingerprint
 * icon. Help and rejection messages show a fail icon and revert to the hint after 1600 ms while
 * scanning continues. Success shows the success icon and calls onAuthenticated 1300 ms later, and
 * a terminal error calls onError after 1600 ms. stopListening cancels the scan and marks the
 * cancel as self-made.
 */
package com.dralenia.peig.ui.common;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralenia.peig.Config;

import io.soltenix.app.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    private boolean mSelfCancelled;
    private Context ctx;

    public FingerprintUiHelper(FingerprintManager fingerprintManager,
                               ImageView icon, TextView errorTextView, Callback callback, Context ctx) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;

        this.ctx = ctx;
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or an enrolled fingerprint, nothing starts and no callback is ever
        // made.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        startAnimation();
    }
    
    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void startAnimation() {
        mIcon.setImageResource(R.drawable.baseline_fingerprint_24px);
        // Config.getCurrentColor supplies a color resource id, which is resolved here into the
        // tint.
        mIcon.setColorFilter(ctx.getResources().getColor(Config.getCurrentColor(ctx)));
    }
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // A cancel requested through stopListening also arrives here as an error; the flag
        // suppresses both the message and the onError call for it.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Dropping a pending reset keeps the hint and fingerprint icon from overwriting the
        // success state before the callback fires.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.group_success);
        mIcon.setColorFilter(null);

        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.group_fail);
        mIcon.setColorFilter(null);
        mErrorTextView.setText(error);

        // Removing before reposting restarts the 1600 ms window, so rapid repeated errors reset
        // the text once, 1600 ms after the last one.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            startAnimation();
        }
    };

    public interface Callback {

        void onAuthenticated();

        void onError();
    }
}
