/*
 * A lazily created singleton that runs one NFC discovery and holds its result.
 * startDiscoveryAndWait builds the request intent, reads its message_id and starts discovery on
 * the given activity. It then waits on the application's messenger handler for that id, and stops
 * dispatch once the wait returns. cancelDiscover cancels the same wait. NfcDiscoverActivity stores
 * the tag ID through resume, and callers read it with getResult after the wait. The static helpers
 * turn foreground dispatch on and off for an activity.
 */
package com.dralenia.peig.ui.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.utils.InvokeIntentsUtils;

public class NfcHelper {
    private final static String TAG = NfcHelper.class.getSimpleName();
    /**
     * Last tag ID passed to resume; null when no tag was read, the request was cancelled or the
     * app went to the background.
     */
    private byte[] result = null;
    /**
     * Id of the latest discovery request, shared with cancelDiscover; -1 when the intent has no
     * message_id extra.
     */
    private int messageId;

    private static NfcHelper instance;

    public static NfcHelper getInstance() {
        if (instance == null) {
            instance = new NfcHelper();
        }
        return instance;
    }

    public void startDiscoveryAndWait(NfcDiscoverActivity nfcDiscoverActivity) {
        Intent intent = InvokeIntentsUtils.getIntent(PeigApplication.getInstance(), nfcDiscoverActivity.getClass());
        messageId = intent.getIntExtra("message_id", -1);

        nfcDiscoverActivity.startDiscovery(intent);

        // Waiting happens between startDiscovery and stopDiscovery, so foreground dispatch stays
        // enabled for the whole wait.
        PeigApplication.getInstance().getMessengerHandler().waitForResponse(messageId);

        nfcDiscoverActivity.stopDiscovery();
    }

    public void cancelDiscover() {
        PeigApplication.getInstance().getMessengerHandler().cancelWaitForResponse(messageId);
    }

    public byte[] getResult() {
        return result;
    }

    public void resume(byte[] result) {
        this.result = result;
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if (adapter == null) {
            return;
        }
        // SINGLE_TOP makes tag intents reach the running activity through onNewIntent rather than
        // starting a new instance.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] intentFilters;
        final String[][] techList;

        // One filter accepts all three NFC actions. Each tech list entry is a one-item array, so a
        // tag with any one of these technologies matches.
        intentFilters = new IntentFilter[]{new IntentFilter()};
        techList = new String[][]{
                {android.nfc.tech.IsoDep.class.getName()},
                {android.nfc.tech.Ndef.class.getName()},
                {android.nfc.tech.NfcA.class.getName()},
                {android.nfc.tech.NfcB.class.getName()},
                {android.nfc.tech.NfcF.class.getName()},
                {android.nfc.tech.NfcV.class.getName()},
                {android.nfc.tech.Ndef.class.getName()},
                {android.nfc.tech.NdefFormatable.class.getName()},
                {android.nfc.tech.MifareClassic.class.getName()},
                {android.nfc.tech.MifareUltralight.class.getName()}
        };

        intentFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFilters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        intentFilters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);

        intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techList);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // With no adapter there is nothing to disable, so the call is a no-op.
        if (adapter == null) {
            return;
        }
        adapter.disableForegroundDispatch(activity);
    }
}
