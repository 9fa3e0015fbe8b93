/*
 * Waits for an NFC tag and reports its ID back through a request intent. startDiscovery stores the
 * request intent and looks up the NFC adapter only if the device has the feature. It then handles
 * the intent the activity was started with and turns on foreground dispatch, so later tags arrive
 * through onNewIntent. Each handled tag, back press or missing adapter ends in closeActivity,
 * which stores the tag ID (or null) in the NfcHelper singleton and sends an ApiResponse on the
 * request intent. closeActivity then clears requestIntent so that only the first outcome is
 * answered.
 */
package com.dralenia.peig.ui.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.Toast;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.utils.Intents;

public class NfcDiscoverActivity extends BaseHelperActivity {

    private final static String TAG = "NfcDiscoverActivity";
    private final static String MIME_TEXT_PLAIN = "text/plain";

    protected Intent requestIntent;

    private NfcAdapter mNfcAdapter = null;
    
    /**
     * The request intent must be stored before any closeActivity call, since closeActivity does
     * nothing without it. With no adapter it answers at once with a null tag and returns before
     * dispatch is enabled.
     */
    public void startDiscovery(Intent requestIntent) {
        this.requestIntent = requestIntent;

        if (getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }

        Log.d(TAG, "Found NFC adapter: "+mNfcAdapter);

        if (mNfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            closeActivity(null);
            return;
        }

        // Disabled NFC only shows a warning; dispatch is still set up, so a tag can be read once
        // the user turns NFC on.
        if (mNfcAdapter!= null && !mNfcAdapter.isEnabled()) {
            Toast.makeText(this, "NFC is disabled.", Toast.LENGTH_LONG).show();
        } 
        
        // Covers the case where the intent that launched the activity already carries a discovered
        // tag.
        handleIntent(getIntent());

        NfcHelper.setupForegroundDispatch(this, mNfcAdapter);
    }
    
    public void stopDiscovery() {
        NfcHelper.stopForegroundDispatch(this, mNfcAdapter);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, ".handleIntent, action="+action);
        // Both MIME branches below do the same thing: any NDEF tag is answered with its ID,
        // whatever its type.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                Log.d(TAG, " ... tag="+StringUtils.bytesToHex(tag.getId())+", type="+type);
                closeActivity(tag);

            } else {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                Log.d(TAG, " ... tag="+StringUtils.bytesToHex(tag.getId())+", type="+type);
                closeActivity(tag);

            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // Tech-discovered tags are answered the same way; other actions, including
            // ACTION_TAG_DISCOVERED, fall through without a response.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            closeActivity(tag);
            
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, ".onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, ".onPause");
        // When the whole app goes to the background, the shared result is reset to null.
        if (ActivityHelper.isApplicationSentToBackground(this)) {
            NfcHelper.getInstance().resume(null);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {

        // While a request is pending, back answers it with a null tag instead of leaving the
        // screen.
        if (requestIntent != null) {
            closeActivity(null);
        } else {
            super.onBackPressed();
        }
    }

    private void closeActivity(Tag tag) {

        // After the first response requestIntent is null, so a second tag or back press sends
        // nothing.
        if (requestIntent == null) {
            return;
        }

        if (tag == null) {
            NfcHelper.getInstance().resume(null);
        } else {
            NfcHelper.getInstance().resume(tag.getId());
        }

        final ApiResponse apiResponse = new ApiResponse();
        // The data is the raw tag ID bytes decoded as a String with the platform default charset,
        // not the hex form used in the log.
        apiResponse.setData(tag != null ? new String(tag.getId()) : null);
        requestIntent.putExtra("api_response", apiResponse);

        obtainAndSendMessage(requestIntent, Intents.RESPONSE_RECEIVE);
        requestIntent = null;
    }
}
