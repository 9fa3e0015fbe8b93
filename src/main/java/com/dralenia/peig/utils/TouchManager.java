package com.dralenia.peig.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.dralenia.security.provider.crypto.EntropySeed;

/**
 * Keeps the text of the last 20 touch events and hands them to EntropySeed as seed bytes.
 */
public class TouchManager implements EntropySeed.OnUpdateSeedListener, View.OnTouchListener {

    private static volatile TouchManager instance;

    private String[] buffer;
    private static int SIZE = 20;
    private int pos = 0;

    private TouchManager(Context context) {

        EntropySeed.getInstance().addUpdateSeedListener(this);

        buffer = new String[SIZE];
        // Prefilled with timestamps so onUpdate has 20 entries before any touch.
        for(int i =0; i <buffer.length; i++) {
            buffer[i] = String.valueOf(System.currentTimeMillis());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onTouchEvent(event);
        // Returns false so the event is not consumed and the view handles it as usual.
        return false;
    }

    public void onTouchEvent(MotionEvent event) {
        final String desc = event.toString();
        buffer[pos++] = desc;
        // Ring buffer: after index 19 writing wraps to 0, overwriting the oldest event.
        if(pos >= SIZE) {
            pos = 0;
        }
    }

    @Override
    public byte[] onUpdate() {
        final StringBuilder sb = new StringBuilder();
        for(String str: buffer) {
            sb.append(str).append("|");
        }
        return sb.toString().getBytes();
    }


    public static void initialize(Context context) {
        if(instance == null) {
            synchronized (MotionManager.class) {
                if(instance == null) {
                    instance = new TouchManager(context);
                }
            }
        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static TouchManager getInstance() {
        return instance;
    }
}
