package com.dralenia.peig.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;

public class MediaHelper {

	private static final String LOG_TAG = "MediaHelper";

	private static final long VIBRATE_TIMEOUT = 500;
    private static final long SOUND_TIMEOUT = 100;
    private static final long INVOKE_TIME = 5000;

    /**
     * A non-null token marks a pending or running task. The tasks check the token after their
     * initial delay, so clearing it before then cancels them.
     */
    private static Object vibrateBusyToken;
    private static Object soundBusyToken;

	public static void playSound(Context context, int rawId) {
		Log.d(LOG_TAG, "Start sound");
        if(!PeigApplication.getPrefs().isSound()) {
            return;
        }

        // Only one sound task at a time; calls made while the token is set are dropped until the
        // task or stopSound clears it.
        if(soundBusyToken != null) {
            return;
        }
        soundBusyToken = new Object();

        Log.d(LOG_TAG, "Handle sound");
        InvokeIntentsUtils.executeVoidTask(new SoundInvokeTask(context, rawId));
	}

	public static void stopSound(Context context) {
		Log.d(LOG_TAG, "Stop sound");
        soundBusyToken = null;
    }

	/**
	 * Gated on the sound preference, like playSound. There is no busy check, so every call starts
	 * a new task.
	 */
	public static void vibrateStart(Context context) {
		Log.d(LOG_TAG, "Start vibrate");
        if(!PeigApplication.getPrefs().isSound()) {
            return;
        }

        vibrateBusyToken = new Object();

        Log.d(LOG_TAG, "Handle vibrate");
        InvokeIntentsUtils.executeVoidTask(new VibrateInvokeTask(context));
	}

	public static void vibrateStop() {
		Log.d(LOG_TAG, "Stop vibrate");
		vibrateBusyToken = null;
    }

    /**
     * Sleeps in sleepTime steps until the total would pass maxTime; e.g. (100, 5000) gives 50
     * sleeps, about 5 s. After an interrupt the flag stays set, so later sleeps throw at once and
     * the wait ends early. Always returns true.
     */
    public static boolean waitFor(long sleepTime, long maxTime) {
        boolean ret = true;
        long time = 0;

        while (true) {
            time += sleepTime;
            if (time > maxTime) {
                break;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        }

        return ret;
    }

    static class VibrateInvokeTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public VibrateInvokeTask(Context context){
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Waits about 5 s first, so a stop call in that window cancels the vibration.
            waitFor(SOUND_TIMEOUT, INVOKE_TIME);

            Log.d(LOG_TAG, "Start vibrate, obj=" + vibrateBusyToken);

            if(vibrateBusyToken == null) {
                return null;
            }

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if(!v.hasVibrator()) {
                //no vibrator on device
                return null;
            }

            if (ApplicationUtils.isAndroidOreo()) {
                v.vibrate(VibrationEffect.createOneShot(VIBRATE_TIMEOUT, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(VIBRATE_TIMEOUT);
            }

            vibrateBusyToken = null;

            Log.d(LOG_TAG, "Finish vibrate task");

            return null;
        }
    }


    static class SoundInvokeTask extends AsyncTask<Void, Void, Void> {

        Context context;
        int resId;

        public SoundInvokeTask(Context context, int resId) {
            this.context = context;
            this.resId = resId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            waitFor(SOUND_TIMEOUT, INVOKE_TIME);

            Log.d(LOG_TAG, "Play sound, obj=" + soundBusyToken);

            if(soundBusyToken == null) {
                return null;
            }

            MediaPlayer sound = MediaPlayer.create(context, resId);
            sound.setVolume(1.9f, 1.9f);
            sound.start();

            // Lets the sound play for up to 3 s (30 × 100 ms) before release; longer sounds are
            // cut off.
            waitFor(SOUND_TIMEOUT, 3000);

            sound.release();

            // Clearing the token allows the next playSound call.
            soundBusyToken = null;

            Log.d(LOG_TAG, "Finish sound task");

            return null;
        }
    }

}
