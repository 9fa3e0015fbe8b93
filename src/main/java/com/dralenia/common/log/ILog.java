/*
 * Abstract logging backend that Log delegates to. There are five levels, and each comes in four
 * forms: with or without a tag, and with or without a Throwable. The methods are protected, so Log
 * can call them from the same package while subclasses implement them.
 */
package com.dralenia.common.log;

/**
 * Logger implementation interface.
 * 
 */
public abstract class ILog {
	
	/**
	 * Log returns this int to its own caller, and returns 0 instead whenever the level is switched
	 * off.
	 */
	protected abstract int v(String tag, String msg);
	
	protected abstract int v(String tag, String msg, Throwable t);
	
	protected abstract int d(String tag, String msg);

	protected abstract int d(String tag, String msg, Throwable t);

	protected abstract int i(String tag, String msg);
	
	protected abstract int i(String tag, String msg, Throwable t);

	protected abstract int w(String tag, String msg, Throwable t);

	protected abstract int w(String tag, String msg);
	
	protected abstract int e(String tag, String msg);
	
	protected abstract int e(String tag, String msg, Throwable t);
	
	/**
	 * The tagless overloads receive IExceptionListener's one-argument reports, which go through
	 * Log.e(msg, t).
	 */
	protected abstract int v(String msg);
	
	protected abstract int v(String msg, Throwable t);
	
	protected abstract int d(String msg);

	protected abstract int d(String msg, Throwable t);

	protected abstract int i(String msg);
	
	protected abstract int i(String msg, Throwable t);

	protected abstract int w(String msg, Throwable t);

	protected abstract int w(String msg);
	
	protected abstract int e(String msg);
	
	protected abstract int e(String msg, Throwable t);
}
