package com.dralenia.common.log;

/**
 * Interface Exception Logger handler. Exceptions are interlocuted via this listener and
 * depend on current settings of Exception Listener implementation exceptions are either
 * accessed by developers or just thrown up and masked into internal error.
 * 
 */
public class IExceptionListener {
	
	/**
	 * Catch Exception from Communication processes (e.g. PEIG Sender)
	 * @param e Throwable
	 */
	public void catchProcessException(Throwable e){
		// The default handling only logs at error level and rethrows nothing. Output appears only
		// when Log error logging is enabled and a Log implementation is set.
		Log.e("Process error", e);
	}
	
	/**
	 * Catch Exception from Communication processes (e.g. PEIG Sender)
	 * @param text Throwable explanation string
	 * @param e Throwable
	 */
	public void catchProcessException(String text, Throwable e){
		// The caller's text becomes the log tag, and the category string becomes the message.
		Log.e(text, "Process error", e);
	}
	
	/**
	 * Catch Exception from Common Processes (e.g. BindingCore)
	 * @param e Throwable
	 */
	public void catchGeneralException(Throwable e){
		Log.e("General error", e);
	}
	
	/**
	 * Catch Exception from Common Processes (e.g. BindingCore)
	 * @param text Throwable explanation string
	 * @param e Throwable
	 */
	public void catchGeneralException(String text, Throwable e){
		Log.e(text, "General error", e);
	}
	
}
