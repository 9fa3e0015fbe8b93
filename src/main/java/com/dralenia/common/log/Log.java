/*
 * Static logging facade that either passes each call to an ILog backend or drops it. Every level
 * method first checks that level's boolean flag and that a backend has been installed. If both
 * hold, it returns the backend's int. If either fails, it returns 0. All five flags start false
 * and the backend starts null, so nothing is written until setImpl and the matching setter with
 * true have both been called, in either order.
 */
package com.dralenia.common.log;

/**
 * Static logger facade delegating to an ILog implementation.
 * 
 */
public final class Log {
	
	/**
	 * Stays null until setImpl is called. The is*able checks guard every delegated call, so a
	 * missing backend drops output silently instead of throwing.
	 */
	private static ILog iLogImpl;
	
	/**
	 * These flags are independent switches, not a threshold: setError(true) enables error output
	 * only, never warn or info.
	 */
	protected static boolean DEBUGABLE = false;
	protected static boolean VERBOSEABLE = false;
	protected static boolean INFOABLE = false;
	protected static boolean WARNINGABLE = false;
	protected static boolean ERRORABLE = false;
	
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	
	
	/**
	 * The private constructor keeps the class static-only.
	 */
	private Log() {
	}

	/**
	 * Set custom log implementation
	 * @param iLog ILog
	 */
	public static void setImpl(ILog iLog){
		iLogImpl = iLog;
	}
	
	/**
	 * Returns the class's simple name; for example, BindingCore.class gives "BindingCore".
	 */
	public static synchronized String getLogTag(Class<?> source) {
		return source.getSimpleName();
	}
	
	/**
	 * Requires both the flag and a backend, so setDebug(true) without setImpl still yields false.
	 */
	public static boolean isDebugable() {
		return DEBUGABLE && iLogImpl != null;
	}

	public static boolean isVerboseable() {
		return VERBOSEABLE && iLogImpl != null;
	}

	public static boolean isInfoable() {
		return INFOABLE && iLogImpl != null;
	}

	public static boolean isWarningable() {
		return WARNINGABLE && iLogImpl != null;
	}

	public static boolean isErrorable() {
		return ERRORABLE && iLogImpl != null;
	}
	/**
	 * Setters change only the flag, and each log call reads it afresh, so the change takes effect
	 * on the next call.
	 */
	public static void setDebug(boolean debugable) {
		DEBUGABLE = debugable;
	}

	public static void setWarning(boolean warningable) {
		WARNINGABLE = warningable;
	}

	public static void setInfo(boolean infoable) {
		INFOABLE = infoable;
	}
	
	public static void setVerbose(boolean verboseable) {
		VERBOSEABLE = verboseable;
	}
	
	public static void setError(boolean errorable) {
		ERRORABLE = errorable;
	}
	
	/**
	 * A return of 0 can mean the call was dropped, or that the backend itself returned 0.
	 */
	public static int v(String tag, String msg) {
		if (isVerboseable())
			return iLogImpl.v(tag, msg);
		return 0;
	}

	public static int v(String tag, String msg, Throwable t) {
		if (isVerboseable())
			return iLogImpl.v(tag, msg, t);
		return 0;
	}

	public static int d(String tag, String msg) {
		if (isDebugable())
			return iLogImpl.d(tag, msg);
		return 0;
	}

	public static int d(String tag, String msg, Throwable t) {
		if (isDebugable())
			return iLogImpl.d(tag, msg, t);
		return 0;
	}

	public static int i(String tag, String msg) {
		if (isInfoable())
			return iLogImpl.i(tag, msg);
		return 0;
	}

	public static int i(String tag, String msg, Throwable t) {
		if (isInfoable())
			return iLogImpl.i(tag, msg, t);
		return 0;
	}
	
	public static int w(String tag, String msg, Throwable t) {
		if (isWarningable())
			return iLogImpl.w(tag, msg, t);
		return 0;
	}
	
	public static int w(String tag, String msg) {
		if (isWarningable())
			return iLogImpl.w(tag, msg);
		return 0;
	}

	public static int e(String tag, String msg) {
		if (isErrorable())
			return iLogImpl.e(tag, msg);
		return 0;
	}
	
	/**
	 * IExceptionListener's two-argument handlers arrive here, with the caller's text as the tag
	 * and a fixed "Process error" or "General error" as the message.
	 */
	public static int e(String tag, String msg, Throwable t) {
		if (isErrorable())
			return iLogImpl.e(tag, msg, t);
		return 0;
	}

	public static int v(String msg) {
		if (isVerboseable())
			return iLogImpl.v(msg);
		return 0;
	}

	public static int v(String msg, Throwable t) {
		if (isVerboseable())
			return iLogImpl.v(msg, t);
		return 0;
	}

	public static int d(String msg) {
		if (isDebugable())
			return iLogImpl.d(msg);
		return 0;
	}

	public static int d(String msg, Throwable t) {
		if (isDebugable())
			return iLogImpl.d(msg, t);
		return 0;
	}

	public static int i(String msg) {
		if (isInfoable())
			return iLogImpl.i(msg);
		return 0;
	}

	public static int i(String msg, Throwable t) {
		if (isInfoable())
			return iLogImpl.i(msg, t);
		return 0;
	}
	
	public static int w(String msg, Throwable t) {
		if (isWarningable())
			return iLogImpl.w(msg, t);
		return 0;
	}
	
	public static int w(String msg) {
		if (isWarningable())
			return iLogImpl.w(msg);
		return 0;
	}

	public static int e(String msg) {
		if (isErrorable())
			return iLogImpl.e(msg);
		return 0;
	}
	
	/**
	 * Default exception reports reach this method: ExceptionListener.catchGeneralException(e)
	 * calls IExceptionListener, which calls Log.e("General error", e), which reaches iLogImpl.e
	 * only if setError(true) was called and a backend is set.
	 */
	public static int e(String msg, Throwable t) {
		if (isErrorable())
			return iLogImpl.e(msg, t);
		return 0;
	}
}
