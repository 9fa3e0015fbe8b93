/*
 * Shows one log entry taken from the launch intent's "clazz", "message" and "throwable" extras in
 * three text views, with the throwable rendered as its full stack trace. Leaving with the back
 * button finishes the screen and sends an ApiResponse with data true back through
 * obtainAndSendMessage as RESPONSE_RECEIVE.
 */
package com.dralenia.peig.ui.peig.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dralenia.common.log.Log;
import com.dralenia.peig.ui.common.BaseHelperActivity;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.utils.Intents;

import io.soltenix.app.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogViewActivity extends BaseHelperActivity {

    private static final String LOG_TAG = LogViewActivity.class.getSimpleName();

    private String clazz;
    private String message;
    private Throwable throwable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, ".onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);

        TextView tvClazz = (TextView) findViewById(R.id.log_clazz);
        TextView tvMessage = (TextView) findViewById(R.id.log_message);
        TextView tvThrowable = (TextView) findViewById(R.id.log_throwable);
        // Each extra is optional; a missing one leaves its text view at the layout's default text.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("clazz")) {
                tvClazz.setText(getIntent().getStringExtra("clazz"));
            }
            if (getIntent().hasExtra("message")) {
                tvMessage.setText(getIntent().getStringExtra("message"));
            }
            if (getIntent().hasExtra("throwable")) {
                // The throwable arrives as a Serializable extra and is cast back.
                Throwable tr = (Throwable) getIntent().getSerializableExtra("throwable");

                StringWriter errors = new StringWriter();

                // printStackTrace into a StringWriter captures the trace, including any causes, as
                // text.
                PrintWriter pw = new PrintWriter(errors);
                tr.printStackTrace(pw);
                String sStackTrace = errors.toString(); // stack trace as a string
                pw.close();
                tvThrowable.setText(sStackTrace);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The response is sent after the default back handling begins finishing the activity.
        onFinish();
    }

    private void onFinish() {
        ApiResponse response = new ApiResponse();
        response.setData(new Boolean(true));
        getIntent().putExtra("api_response", response);
        obtainAndSendMessage(getIntent(), Intents.RESPONSE_RECEIVE);
        finish();
    }
}
