/*
 * Implements the ILog level methods by forwarding every call to android.util.Log, and adds static
 * helpers for error reporting. Every level method, tagged or not, goes through writeToLog, which
 * maps the priority to the matching android.util.Log call; the tagless overloads pass a null tag.
 * One helper builds an Intent that opens LogViewActivity with an error's details, tagging each
 * intent with an id from a counter shared across the process. Another formats a throwable, its
 * direct cause and the device's build data into a plain-text report.
 */
package com.dralenia.peig.common.log;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dralenia.common.log.ILog;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.LogViewActivity;
import com.dralenia.peig.utils.Intents;

import java.util.concurrent.atomic.AtomicInteger;

public class LogImpl extends ILog {

	public static boolean ERROR 	= true;
	public static boolean INFO 		= false;
	public static boolean DEBUG 	= true;
	
	private static final String DOUBLE_LINE_SEP 		= "\n\n";
	private static final String SINGLE_LINE_SEP 		= "\n";
	
	private static final AtomicInteger sMessageIdGenerator = new AtomicInteger();
	
	private static boolean isDebugable() {
		return false;
	}
	
	 @Override
	 public int v(String tag, String msg) {
		 writeToLog(Log.VERBOSE, tag, msg, null);
	 	 return 0;
	 }

	 @Override
	 public int v(String tag, String msg, Throwable tr) {
		 writeToLog(Log.VERBOSE, tag, msg, tr);
		 return 0;
	 }
    
	 @Override
	 public int d(String tag, String msg) {
		 writeToLog(Log.DEBUG, tag, msg, null);
	 	 return 0;
	 }

	 @Override
	 public int d(String tag, String msg, Throwable tr) {
		 writeToLog(Log.DEBUG, tag, msg, tr);
	 	 return 0;
	 }
    
	 @Override
	 public int i(String tag, String msg) {
		 writeToLog(Log.INFO, tag, msg, null);
	 	 return 0;
	 }

	 @Override
	 public int i(String tag, String msg, Throwable tr) {
		 writeToLog(Log.INFO, tag, msg, tr);
		 return 0;
	 }

	 @Override
	 public int w(String tag, String msg) {
		 writeToLog(Log.WARN, tag, msg, null);
		 return 0;
	 }
    
	 @Override
	 public int w(String tag, String msg, Throwable tr) {
		 writeToLog(Log.WARN, tag, msg, tr);
		 return 0;
	 }
	 

	    
	 @Override
	 public int e(String tag, String msg) {
		 writeToLog(Log.ERROR, tag, msg, null);
		 return 0;
	
	 }
	
	 @Override
	 public int e(String tag, String msg, Throwable tr) {
		 writeToLog(Log.ERROR, tag, msg, tr);
	     return 0;
	 }
	    
	 @Override
	 public int
	 v(String msg)
	 {
		 writeToLog(Log.VERBOSE, null, msg, null);
		 return 0;
	 }

	 
	 @Override
	 public int
	 v(String msg, Throwable tr)
	 {
		 writeToLog(Log.VERBOSE, null, msg, tr);
		 return 0;
	 }
    
	 @Override
	 public int
	 d(String msg)
	 {
		 writeToLog(Log.DEBUG, null, msg, null);
		 return 0;
	 }

	 @Override
	 public int
	 d(String msg, Throwable tr)
	 {
		 writeToLog(Log.DEBUG, null, msg, tr);
		 return 0;
	 }
    
	 @Override
	 public int
	 i(String msg)
	 {
		 writeToLog(Log.INFO, null, msg, null);
		 return 0;
	 }

	 @Override
	 public int
	 i(String msg, Throwable tr)
	 {
		 writeToLog(Log.INFO, null, msg, tr);
	     return 0;
	 }

	 @Override
	 public int
	 w(String msg)
	 {
		 writeToLog(Log.WARN, null, msg, null);
	     return 0;
	 }
    
	 @Override
	 public int
	 w(String msg, Throwable tr)
	 {
		 writeToLog(Log.WARN, null, msg, tr);
	     return 0;
	 }

	 @Override
	 public int
	 e(String msg)
	 {
		 writeToLog(Log.ERROR, null, msg, null);
	     return 0;
	 }
	
	 @Override
	 public int
	 e(String msg, Throwable tr)
	 {
		 writeToLog(Log.ERROR, null, msg, tr);
		 return 0;
	 }

     /**
      * A priority outside VERBOSE to ERROR, for example Log.ASSERT, falls to the default branch
      * and is dropped silently. tr may be null, which is how the overloads without a throwable
      * share this path.
      */
     private void writeToLog(int priority, String tag, String msg, Throwable tr) {
		switch(priority) {
			case Log.VERBOSE:
				Log.v(tag, msg, tr);
				break;
			case Log.DEBUG:
				Log.d(tag, msg, tr);
				break;
			case Log.INFO:
				Log.i(tag, msg, tr);
				break;
			case Log.WARN:
				Log.w(tag, msg, tr);
				break;
			case Log.ERROR:
				Log.e(tag, msg, tr);
				break;
			default:
				break;
		}
     }
   
     /**
      * Delegates straight to android.util.Log.isLoggable, so the answer comes from the system's
      * per-tag log level.
      */
     public static boolean isLoggable(String tag, int level) {
    	 
    	 return Log.isLoggable(tag, level);
     }
	 
	 /**
	  * Writes the throwable's toString and a fixed note as two debug lines under this class's tag.
	  * app must be a PeigApplication, or the cast throws ClassCastException.
	  */
	 public static void error(String msg, Throwable th, String clazz, Application app) {
		 PeigApplication application = (PeigApplication )app;
		 
		 Log.d(LogImpl.class.getSimpleName(), ".error, th=" + th);
		 Log.d(LogImpl.class.getSimpleName(), ".error, Config.DEBUG=false");
	 }
	 
	/**
	 * Builds an Intent for LogViewActivity but does not start it. app must be a PeigApplication,
	 * because its messenger handler supplies the messenger extra. A null throwable, message or
	 * class name is left out of the extras, while action, message_id and messenger are always set.
	 * The throwable goes in as a Serializable extra.
	 */
	public static Intent intent(String msg, Throwable th, String clazz, Application app) {
		final PeigApplication application = (PeigApplication) app;
		// getAndIncrement hands out 0, 1, 2 and so on, one distinct id per intent across all
		// threads, until the int wraps around.
		final int messageId = sMessageIdGenerator.getAndIncrement();
		final Intent intent = new Intent(application, LogViewActivity.class);
        
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the intent be started from a non-Activity context such as the application.
        // CLEAR_TOP brings an existing LogViewActivity forward by finishing the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("action", Intents.REQUEST_CODE_VIEW_LOG);
		if (th != null)
			intent.putExtra("throwable", th);
		if (msg != null)
			intent.putExtra("message", msg);
		if (clazz != null)
			intent.putExtra("clazz", clazz);
		intent.putExtra("message_id", messageId);
		intent.putExtra("messenger", application.getMessengerHandler().getMessenger());
		
		return intent;
		
	}
	
	/**
	 * Builds the report in fixed sections: the throwable and its frames, its direct cause, then
	 * device and firmware fields from Build. Only one level of cause is included, and the Cause
	 * header is written even when there is none. th must not be null. For example, an exception
	 * with two frames and no cause gives its toString, a blank line, the stack header, two
	 * indented frame lines, a closing rule, then an empty Cause section.
	 */
	public final static String constructReport(Throwable th) {
		
		StackTraceElement[] steArray = null;
        
		steArray = th.getStackTrace();
		StringBuffer msg = new StringBuffer(th.toString());
		msg.append(DOUBLE_LINE_SEP);
		msg.append("--------- Stack trace ---------").append(DOUBLE_LINE_SEP);
		
		for (int i = 0; i < steArray.length; i++) {
			msg.append("    ").append(steArray[i].toString()).append(SINGLE_LINE_SEP);
		}
		msg.append("-------------------------------").append(DOUBLE_LINE_SEP);

		// Cause
		msg.append("--------- Cause ---------").append(DOUBLE_LINE_SEP);
		
		// Deeper causes in the chain are not followed.
		Throwable cause = th.getCause();
		if (cause != null) {
			msg.append(cause.toString()).append(DOUBLE_LINE_SEP);
			steArray = cause.getStackTrace();
			for (int i = 0; i < steArray.length; i++) {
				msg.append("    ").append(steArray[i].toString()).append(SINGLE_LINE_SEP);
			}
		}
		msg.append("-------------------------------").append(DOUBLE_LINE_SEP);
		
		msg.append("--------- Device ---------").append(DOUBLE_LINE_SEP);
		msg.append("Brand: ").append(Build.BRAND).append(SINGLE_LINE_SEP);
		msg.append("Device: ").append(Build.DEVICE).append(SINGLE_LINE_SEP);
		msg.append("Model: ").append(Build.MODEL).append(SINGLE_LINE_SEP);
		msg.append("Id: ").append(Build.ID).append(SINGLE_LINE_SEP);
		msg.append("Product: ").append(Build.PRODUCT).append(SINGLE_LINE_SEP);
		msg.append("-------------------------------").append(DOUBLE_LINE_SEP);
		msg.append("--------- Firmware ---------").append(DOUBLE_LINE_SEP);
		// Build.VERSION.SDK holds the API level as a string.
		msg.append("SDK: ").append(Build.VERSION.SDK).append(SINGLE_LINE_SEP);
		msg.append("Release: ").append(Build.VERSION.RELEASE).append(SINGLE_LINE_SEP);
		msg.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(SINGLE_LINE_SEP);
		msg.append("-------------------------------").append(DOUBLE_LINE_SEP);
		
		
		return msg.toString();
	}
	
}
