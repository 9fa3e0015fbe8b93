package com.dralenia.common.log;

/**
 * Exception logger handler. All exception are interlocuted via this listener and
 * depend on current settings of Exception Listener implementation exceptions are either
 * accessed by developers or just thrown up and masked into internal error.
 * 
 */
public final class ExceptionListener {
	
	/**
	 * The static initializer installs the default handler. The field stays non-null unless setImpl
	 * is given null.
	 */
	private static IExceptionListener iExceptionListenerImpl;
	
	static {
		iExceptionListenerImpl = new IExceptionListener();
	}
	
	private ExceptionListener(){}
	
	/**
	 * Replaces the handler for all callers in the process. A null argument makes every catch
	 * method throw NullPointerException.
	 */
	public static void setImpl(IExceptionListener iExceptionListener) {
		iExceptionListenerImpl = iExceptionListener;
	}
	
	
	/**
	 * Catch Exception from Communication exchange processes (e.g. PEIG Sender)
	 * @param e Throwable
	 */
	public static void catchProcessException(Throwable e){
		// Only forwards. Whether anything is recorded depends on the installed handler, and for
		// the default handler on the Log error settings.
		iExceptionListenerImpl.catchProcessException(e);
	}
	/**
	 * Catch Exception from Communication exchange processes (e.g. PEIG Sender)
	 * @param text Throwable explanation string
	 * @param e Throwable
	 */
	public static void catchProcessException(String text, Throwable e){
		iExceptionListenerImpl.catchProcessException(text, e);
	}
	
	/**
	 * Catch Exception from Common Processes (e.g. BindingCore)
	 * @param e Throwable
	 */
	public static void catchGeneralException(Throwable e){
		iExceptionListenerImpl.catchGeneralException(e);
	}
	/**
	 * Catch Exception from Common Processes (e.g. BindingCore)
	 * @param text Throwable explanation string
	 * @param e Throwable
	 */
	public static void catchGeneralException(String text, Throwable e){
		iExceptionListenerImpl.catchGeneralException(text, e);
	}
	
}
