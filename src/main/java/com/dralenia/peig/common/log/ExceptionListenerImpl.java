/*
 * Routes exceptions reported through the IExceptionListener callbacks to the shared error log.
 * Each catch method picks a label, either its own default text or the caller's message, and passes
 * it with the throwable to displayException. That method writes two debug lines to the Android log
 * and then logs the error.
 */
package com.dralenia.peig.common.log;

import android.util.Log;

import com.dralenia.common.log.IExceptionListener;
import com.dralenia.peig.PeigApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class ExceptionListenerImpl extends IExceptionListener {

	private PeigApplication app;
	
	private static final String DOUBLE_LINE_SEP 		= "\n\n";
	private static final String SINGLE_LINE_SEP 		= "\n";
	
	private static final AtomicInteger sMessageIdGenerator = new AtomicInteger();
	
	public ExceptionListenerImpl(PeigApplication app) {
		this.app = app;
	}
	
	@Override
	public void catchProcessException(Throwable th) {
		displayException("Process exception", th);
	}

	@Override
	public void catchProcessException(String msg, Throwable th) {
		displayException(msg, th);
	}

	@Override
	public void catchGeneralException(Throwable th) {
		displayException("General error", th);
		
	}

	@Override
	public void catchGeneralException(String msg, Throwable th) {
		displayException(msg, th);
	}
	
	/**
	 * Both debug lines use LogImpl's simple class name as their tag, so they appear under that tag
	 * rather than under this class's name.
	 */
	public void displayException(String msg, Throwable th) {

		Log.d(LogImpl.class.getSimpleName(), ".error, th=" + th);
		Log.d(LogImpl.class.getSimpleName(), ".error, Config.DEBUG=false");

		com.dralenia.common.log.Log.e(msg, th);
	}
	
	
}
