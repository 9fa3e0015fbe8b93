/*
 * Runs a private looper thread whose Handler routes every message to handleMessage here, and
 * exposes that Handler as a Messenger so other components can post replies. Outgoing messages get
 * an increasing id in arg1 and are posted to the worker's own Handler. A caller then blocks in
 * sendMessageAndWaitForResponse or waitForResponse until handleRecMessage stores an ApiResponse
 * under a matching message_id in mResponseStack and wakes all waiters. cancelWaitForResponse frees
 * a waiter by storing an error response. The constructor waits for the worker's looper before
 * building the Messenger, so getMessenger works as soon as construction returns.
 */
package com.dralenia.peig.ui.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.utils.Intents;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Messenger handler
 * 
 */
public class MessengerHandler implements Handler.Callback {

    private static final String LOG_TAG = "MessengerHandler";
    private PeigApplication mPeigApplication;
    private final Messenger mMessenger;
    private final Worker mWorker;
    /**
     * Created when the class loads, it binds to the Looper of the loading thread, which must have
     * one.
     */
    public static final Handler handler = new Handler();
    /**
     * Maps message ids to responses and also serves as the monitor that waiters wait on and that
     * handleRecMessage and cancelWaitForResponse notify.
     */
    private final SparseArray<ApiResponse> mResponseStack;
    private final AtomicInteger mMessageIdGenerator;

    public MessengerHandler(PeigApplication peigApplication) {
        mPeigApplication = peigApplication;
        mResponseStack = new SparseArray<ApiResponse>();
        mMessageIdGenerator = new AtomicInteger();

        mWorker = new Worker(mPeigApplication.getPackageName());
        mWorker.start();
        // Blocks until the worker has published its looper, then creates the Handler that the
        // Messenger below needs.
        mWorker.waitUntilReady();

        mMessenger = new Messenger(mWorker.getHandler());
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    public Handler getHandler() {
        return mWorker.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        handleRecMessage(msg);
        // Returning true tells the Handler the message is consumed.
        return true;
    }

    private void handleRecMessage(Message msg) {
        Log.d(LOG_TAG, String.format(".handle received message, msg.what=%s, data=%s", msg.what, msg.getData()));
        ApiResponse apiResponse = new ApiResponse();

        // Stays -1 for other message types or when api_response is absent, so nothing is stored
        // and no waiter is woken.
        int msgId = -1;
        Bundle data = msg.getData();
        // The Bundle must unparcel ApiResponse with a class loader that knows the class.
        data.setClassLoader(ApiResponse.class.getClassLoader());

        try {
            // 1099 = API response message
            if (msg.what == Intents.RESPONSE_RECEIVE) {
                if (data.containsKey("api_response")) {
                    apiResponse = data.getParcelable("api_response");
                    msgId = data.getInt("message_id");
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception during message handling", e);
            // The stored response is then the default one carrying this error; it is stored only
            // if message_id was read before the failure.
            apiResponse.setException(new APIRemoteException(e));
        } finally {
            // Storing in finally wakes the waiter even when extraction threw after msgId was set.
            if (msgId >= 0) {
                synchronized (mResponseStack) {
                    mResponseStack.put(msgId, apiResponse);
                    mResponseStack.notifyAll();
                }
            }

        }
    }

    public ApiResponse sendMessageAndWaitForResponse(Message msg) {
        Log.d(LOG_TAG, String.format(".send and wait for message, msg.what=%s, data=%s", msg.what, msg.getData()));
        ApiResponse apiResponse = null;

        // Example: the first message sent gets arg1 0 and the next gets 1.
        msg.arg1 = mMessageIdGenerator.getAndIncrement();
        final Integer messageId = msg.arg1;

        mWorker.getHandler().sendMessage(msg);

        try {
            synchronized (mResponseStack) {
                apiResponse = null;
                // The loop rechecks after every wakeup, because notifyAll also wakes waiters for
                // other ids; interrupts are swallowed, so it returns only when this id has a
                // response.
                while ((apiResponse = mResponseStack.get(messageId)) == null) {
                    try {
                        mResponseStack.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Removing the entry stops the array from growing and frees the id.
                mResponseStack.remove(messageId);
            }
        } catch (Exception ignored) {
        }

        return apiResponse;
    }

    public void sendMessage(Message msg) {
        Log.d(LOG_TAG, String.format(".send message, msg.what=%s, data=%s", msg.what, msg.getData()));

        msg.arg1 = mMessageIdGenerator.getAndIncrement();
        final Integer messageId = msg.arg1;
        // Returns at once; call waitForResponse with msg.arg1 to collect the reply.
        mWorker.getHandler().sendMessage(msg);
    }

    public ApiResponse waitForResponse(int msgId) {
        ApiResponse apiResponse = null;
        Log.d(LOG_TAG, String.format(".wait for message, msg.id=%s", msgId));

        synchronized (mResponseStack) {
            apiResponse = null;
            while ((apiResponse = mResponseStack.get(msgId)) == null) {
                try {
                    mResponseStack.wait();
                } catch (InterruptedException ignored) {
                }
            }
            mResponseStack.remove(msgId);
        }
        Log.d(LOG_TAG, String.format(".waiting finish, msg.id=%s", msgId));
        return apiResponse;
    }

    /**
     * Negative ids are skipped, as handleRecMessage never stores them either.
     */
    public void cancelWaitForResponse(int msgId) {
        if (msgId < 0) {
            return;
        }

        ApiResponse apiResponse = new ApiResponse();
        // Stored under the id so that a blocked waitForResponse returns this error response.
        apiResponse.setException(new APIRemoteException("Starting request cancelled."));
        synchronized (mResponseStack) {
            mResponseStack.put(msgId, apiResponse);
            mResponseStack.notifyAll();
        }
    }

    /**
     * Looper thread that publishes its Looper under its own monitor, so other threads can block in
     * getLooper until run has prepared it.
     */
    class Worker extends HandlerThread {

        public Worker(String name) {
            super(name);
        }

        /**
         * Blocks in getLooper until run has set the looper, then creates the Handler whose
         * callback is the enclosing MessengerHandler.
         */
        public synchronized void waitUntilReady() {
            mHandler = new Handler(getLooper(), MessengerHandler.this);
        }
        private Handler mHandler;
        private Looper mLooper;

        @Override
        public void run() {
            Looper.prepare();

            synchronized (this) {
                mLooper = Looper.myLooper();
                // Wakes any thread blocked in getLooper.
                notifyAll();
            }

            Looper.loop();
        }

        @Override
        public Looper getLooper() {
            synchronized (this) {
                while (mLooper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return mLooper;
        }

        public Handler getHandler() {
            return mHandler;
        }
    }
}
