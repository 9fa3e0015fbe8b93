/*
 * Started service that turns each start intent into a broadcast on its own thread. The first start
 * uses the thread built in onCreate, and every later start gets a new thread. Each runnable copies
 * the incoming extras, takes its action from action_response, adds the package name, and
 * broadcasts to receivers that hold the permission named in permission_response. It then stops the
 * service for its own startId.
 */
package com.dralenia.peig.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dralenia.common.log.Log;

public class SelfInvokeService extends Service {

    private static final String LOG_TAG = SelfInvokeService.class.getSimpleName();
    private Context context;
    /**
     * Records whether the onCreate thread has been started; a Thread can be started only once, so
     * later starts make new threads.
     */
    private boolean isRunning;
    private Thread backgroundThread;
    private InternalRunnable myTask = new InternalRunnable();

    @Override
    public void onCreate() {
        this.context = this;
        this.isRunning = false;
        this.backgroundThread = new Thread(myTask);
    }

    @Override
    public void onDestroy() {
        // Only resets the flag; threads already running keep going.
        this.isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!this.isRunning) {

            Log.d(LOG_TAG, "onStartCommand: " + intent);

            this.isRunning = true;
            // Set before start, and Thread.start makes these writes visible to the new thread.
            myTask.intent = intent;
            myTask.startId = startId;
            this.backgroundThread.start();
        } else {

            Log.d(LOG_TAG, "onStartCommand: " + intent);

            InternalRunnable task = new InternalRunnable();
            task.intent = intent;
            task.startId = startId;
            new Thread(task).start();
        }

        // The system does not restart the service with these intents if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class InternalRunnable implements Runnable {

        private Intent intent;
        private int startId;

        @Override
        public void run() {
            Intent _intent = new Intent();
            String action = intent.getStringExtra("action_response");
            String permission = intent.getStringExtra("permission_response");

            _intent.setAction(action);
            _intent.putExtras(intent.getExtras());
            _intent.putExtra("package", context.getPackageName());

            // --- dispatch broadcast ---
            Log.d(LOG_TAG, "send broadcast: " + _intent + " with permission: " + permission);
            // A null permission lets any receiver get the broadcast; stopSelf(startId) afterwards
            // stops the service only if no newer start has arrived, so parallel runnables do not
            // stop it early.
            context.sendBroadcast(_intent, permission);

            // stop it self
            SelfInvokeService.this.stopSelf(startId);
        }
    }
}
