/*
 * Gives activities shared behaviour for language switching, self-restart and checking whether the
 * app's task is in front. An activity creates one instance with itself, then calls onCreate and
 * onResume from its own lifecycle. The helper compares the language stored in the PeigApplication
 * preferences with the one it last applied; on a change in onResume it updates the resources,
 * switches the locale and restarts the activity. restartAndFinish relaunches the activity in a
 * cleared task with an exit extra, and the constructor of the new instance finishes on that extra.
 * The static methods inspect the top running task via ActivityManager.getRunningTasks(1).
 */
package com.dralenia.peig.ui.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;

import java.util.List;
import java.util.Locale;

public class ActivityHelper {

    /**
     * If the launching intent carries the exit extra set by restartAndFinish, the activity
     * finishes at once, so that path ends with no such activity shown.
     */
    public ActivityHelper(Activity activity) {
        mActivity = activity;
        boolean exit = mActivity.getIntent().getBooleanExtra(EXTRA_EXIT, false);
        if (exit) {
            mActivity.finish();
        }
    }

    public void attachBaseContext(Context context) {
    }

    private static final String LOG_TAG = "ActivityHelper";
    private final Activity mActivity;
    /**
     * Language code last applied to the activity's resources; it is null until onCreate runs, and
     * onResume skips its check while it is null.
     */
    private String mCurrentLanguage;

    void onCreate(Bundle savedInstanceState) {
        String lang = PeigApplication.getPrefs().getLanguage();
        Locale locale = mActivity.getResources().getConfiguration().locale;
        mCurrentLanguage = locale.getLanguage();
        // Example: a stored lang of "de" with a device locale of "en" switches to German here; a
        // null preference keeps the device language.
        if (lang != null && !lang.equals(mCurrentLanguage)) {
            switchLanguage(lang);
        }
    }

    public void switchLanguage(String lang) {
        switchLanguage(mActivity, lang);
        mCurrentLanguage = lang;
    }

    /**
     * Relaunches the same intent after finishing, with transitions set to 0,0 before and after
     * finish so the swap shows no animation.
     */
    public void restart() {
        Log.d(LOG_TAG, "Restart "+mActivity);
        Intent restartIntent = mActivity.getIntent();
        mActivity.overridePendingTransition(0, 0);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mActivity.finish();
        mActivity.overridePendingTransition(0, 0);
        mActivity.startActivity(restartIntent);
    }

    void onResume(String currentTransaction) {
        String lang = PeigApplication.getPrefs().getLanguage();
        // The comparison ignores case, so "EN" against "en" causes no restart; a real change
        // updates PeigRes, applies the locale and recreates the activity so its views load the new
        // strings.
        if (lang != null && mCurrentLanguage != null && !mCurrentLanguage.equalsIgnoreCase(lang)) {
            ((PeigApplication)mActivity.getApplication()).getPeigRes().setLang(lang);
            switchLanguage(lang);
            restart();
        }
    }

    private static String EXTRA_EXIT = "exit";

    public void restartAndFinish() {
        Intent restartIntent = mActivity.getIntent();
        mActivity.overridePendingTransition(0, 0);
        // CLEAR_TASK drops the activities in the task; together with the exit extra, the
        // relaunched copy finishes itself in its constructor, which leaves the task empty.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        restartIntent.putExtra(EXTRA_EXIT, true);
        mActivity.finish();
        mActivity.overridePendingTransition(0, 0);
        mActivity.startActivity(restartIntent);
    }

    /**
     * Sets both the JVM default locale and the resources configuration of the given context; the
     * new Configuration carries only the locale.
     */
    public static void switchLanguage(Context c, String lang) {
        Log.i(LOG_TAG, "Switching language: " + lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = c.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Returns true only when the top activity of the top task belongs to another package; an empty
     * task list counts as not in background.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if application go to backround, excluding application's activities
     */
    public static boolean isApplicationBroughtToBackground(final Context context, PeigApplication app) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                // An activity declared in this package's manifest being on top means the app is
                // still in front.
                for (ActivityInfo a : pi.activities) {
                    if (topActivity.getClassName().equals(a.name)) {
                        return false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package can't be looked up, the method answers false, meaning
                // not in background.
                return false;
            }
            // Class names registered in app.getTopActivitiesClasses() also count as in front, so
            // activities outside the manifest can be treated as part of the app.
            for (int i=0; i<app.getTopActivitiesClasses().size(); i++) {
                if (topActivity.getClassName().equals(app.getTopActivitiesClasses().get(i))) {
                    return false;
                }
            }
            return true;
        }
        // With no task information the app is taken to be in background, the opposite default from
        // isApplicationSentToBackground.
        return true;
    }

    public static String detectTopActivityClass(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return topActivity.getClassName();
        }
        // Null when the running-task list is empty.
        return null;
    }
}
