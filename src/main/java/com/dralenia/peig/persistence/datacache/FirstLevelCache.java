package com.dralenia.peig.persistence.datacache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dralenia.common.log.Log;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class FirstLevelCache<T> {
	private static final String LOG_TAG = "FirstLevelCache";
	
	public FirstLevelCache(Context context, DataCache<T> cache, ICacheFetcher<T> fetcher) {
		// The application context is kept, so the fetcher thread never holds an Activity.
		mContext = context.getApplicationContext();
		// This blocks until the fetcher thread has made its handler, so fetchData has a handler to
		// use. An interrupt ends the wait early.
		initializeThreads();
		mCacheFetcher = fetcher;
		mDataCache = cache;
	}

	/**
	 * Creates and starts the FetcherThread and waits until its handler is
	 * initialized.
	 */
	private void initializeThreads() {
		CountDownLatch init = new CountDownLatch(1);
		new FetcherThread(init).start();
		try {
			init.await();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "Interrupted at startup.", e);
		}
	}

	/**
	 * Stops the thread, if it is currently running.
	 */
	protected void stop() {
		// Quitting the looper ends the thread and drops queued fetches; later sends to this
		// handler fail.
		mFetcherThreadHandler.getLooper().quit();
	}

	/**
	 * Put the request to fetcher queue. If the same request is already in the
	 * queue and is not being processed, do nothing.
	 * 
	 * @param request
	 *            - the not null request
	 */
	protected void fetchData(CacheRequest<T> request) {
		// Message what is the key hash. A queued duplicate is skipped unless it is the one in
		// progress; then it is queued again.
		if (mFetcherThreadHandler.hasMessages(request.hashCode()) 
				&& mCurrentlyProcessedRequest != request.hashCode())
			return;
		Message msg = mFetcherThreadHandler.obtainMessage();
		msg.obj = request;
		msg.what = request.hashCode();
		mFetcherThreadHandler.sendMessage(msg);
	}

	protected void removeRequests(CacheRequest<T> request) {
		// Only queued fetches are removed; a fetch already running still completes.
		mFetcherThreadHandler.removeMessages(request.hashCode());
	}
	
	/**
	 * 0 means idle; written on the fetcher thread and read by fetchData.
	 */
	private int mCurrentlyProcessedRequest = 0;

	private class FetcherThread extends Thread {
		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			Looper.prepare();

			mFetcherThreadHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					CacheRequest<T> request = (CacheRequest<T>) msg.obj;
					mCurrentlyProcessedRequest = request.hashCode();
					try {
						request.mDecodedObject = mCacheFetcher.fetch(mContext, request.mRequestParams);
					} catch (IOException e) {
						// The exception rides on the request, and processFetchedData is still
						// called so listeners hear of it.
						request.mException = e;
					}
					mDataCache.processFetchedData(request);
					mCurrentlyProcessedRequest = 0;
				}
			};

			// Counted down only after the handler is assigned, so the constructor sees it.
			mInitLatch.countDown();

			Looper.loop();
		}

		public FetcherThread(CountDownLatch init) {
			mInitLatch = init;
		}

		private CountDownLatch mInitLatch;
	}

	// handler for the cache thread
	protected Handler mFetcherThreadHandler;
	// Reference to the application context
	private Context mContext;
	// we need to have reference to the only DataCache object
	private DataCache<T> mDataCache;
	// reference to our fetcher implementation
	private ICacheFetcher<T> mCacheFetcher;
}
