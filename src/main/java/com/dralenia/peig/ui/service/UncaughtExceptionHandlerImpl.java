/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the one it
 * replaced. On a crash it builds a report and logs it through LogImpl on a new looper thread,
 * waits until that call returns, then passes the crash to the handler it replaced.
 */
package com.dralenia.peig.ui.service;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import com.dralenia.peig.common.log.LogImpl;

/**
 * UncaughtExceptionHandlerImpl register
 *
 */
public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {

    private UncaughtExceptionHandlerImpl(Application application, Thread.UncaughtExceptionHandler currentHandler) {
        this.application = application;
        this.currentHandler = currentHandler;
    }
    private Thread.UncaughtExceptionHandler currentHandler;
    private Application application;

    /**
     * Installs on a new thread and skips the install when an instance is already the default, so
     * repeated calls do not chain handlers.
     */
    public static void register(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (!(currentHandler instanceof UncaughtExceptionHandlerImpl)) {
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(activity.getApplication(), currentHandler));
                }
            };
        }.start();

    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Counted down in finally, so the crashing thread moves on even when logging throws.
        final CountDownLatch logged = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
              // The logging thread prepares its own Looper and keeps looping after the report, so
              // it stays alive once the latch is released.
              Looper.prepare();
              try {
                  LogImpl.error(LogImpl.constructReport(ex), ex, application.getClass().getName(), application);
              } finally {
                  logged.countDown();
              }
              Looper.loop();
            }
            
        }.start();
        try {
            logged.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and goes on to the replaced handler without waiting
            // longer.
            Thread.currentThread().interrupt();
        }
        // call original handler
        currentHandler.uncaughtException(thread, ex);
    }
}
