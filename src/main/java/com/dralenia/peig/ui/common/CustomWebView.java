/*
 * A WebView that watches taps through a gesture detector without consuming them. A primary-button
 * single tap made while the hosting activity reports Ctrl held becomes a link lookup. The lookup
 * asks the WebView for the focused node's href through a Message whose target is an inner Handler;
 * when that Handler receives the filled-in data, it reports any URL that differs from the current
 * page to the OnPageListener. Every constructor runs the same gesture setup, and the last
 * dispatched key event is kept only for logging.
 */
package com.dralenia.peig.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dralenia.common.log.Log;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;

public class CustomWebView extends WebView {
    public static final String LOG_TAG = "CustomWebView";


    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    private OnPageListener onPageListener;

    public CustomWebView(Context context) {
        super(context);
        iniGestureListener();
    }

    public CustomWebView(Context context, OnPageListener onPageListener) {
        super(context);
        iniGestureListener();
        setOnPageListener(onPageListener);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniGestureListener();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniGestureListener();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        iniGestureListener();
    }

    private GestureDetector gestureDetector;
    private HtmlActivity activity;

    private void iniGestureListener() {
        // The context is cast to HtmlActivity, so this view can only be created inside that
        // activity; any other context makes the cast throw.
        activity = (HtmlActivity) getContext();
        gestureDetector = new GestureDetector(getContext(), new WebViewGestureDetector());
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning false leaves the event to the WebView's own handling, so scrolling and
                // clicks still work while the detector only observes.
                return false;
            }
        });
    }


    class WebViewGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(LOG_TAG, "onDoubleTap " + e);
            if(e.getAction() == MotionEvent.ACTION_DOWN) {
                e.getButtonState();
            }
            return super.onDoubleTap(e);
        }

        /** without this overriding single tap won't work **/
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(LOG_TAG, "onSingleTapConfirmed " + e + ", dispatchedKeyEvent " + (dispatchedKeyEvent != null ? dispatchedKeyEvent : null));
            // All three conditions must hold; otherwise the tap falls through to the default
            // handling and no link lookup happens.
            if( activity.isCtrlPressed() && e.getAction() == MotionEvent.ACTION_DOWN && e.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                requestFocusNode();
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    private KeyEvent dispatchedKeyEvent;


    private void requestFocusNode() {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.setData(bundle);

        // requestFocusNodeHref fills the message's data bundle with the focused node's url, title
        // and src and sends it to this target, so handleMessage runs later on the looper of the
        // thread that created the handler.
        msg.setTarget(new WebViewHandler());
        requestFocusNodeHref(msg);
    }

    private void requestFocusNullNode() {
        requestFocusNodeHref(null);
    }
    class WebViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            requestFocusNullNode();
            Log.d(LOG_TAG, "htr " + getHitTestResult().getExtra());

            Log.d(LOG_TAG, "msg " + msg);
            super.handleMessage(msg);
            Log.d(LOG_TAG, "msg data " + msg.getData());
            String url = msg.getData().getString("url");
            // A new page is reported only for a non-null url that differs from the page already
            // shown, and only when a listener is set; a link to the current page reports nothing.
            if (url != null && !getUrl().equals(url) && onPageListener != null) {
                onPageListener.onNewPage(url);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        dispatchedKeyEvent = event;
        return super.dispatchKeyEvent(event);
    }

    public interface OnPageListener {
        void onNewPage(String url);
    }
}
