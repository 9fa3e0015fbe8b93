/*
 * Ends the app's task. kill starts this activity in a new task with CLEAR_TASK, which removes the
 * activities already in that task; the activity then finishes itself at creation and is kept out
 * of recents.
 */
package com.dralenia.peig.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralenia.common.log.Log;

public class KillActivity extends Activity {
  private static final String LOG_TAG = "KillActivity";
  public static void kill(Context context){
    Intent intent = new Intent(context, KillActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(LOG_TAG, ".onCreate");
    super.onCreate(savedInstanceState);
    finish();
  }
}
