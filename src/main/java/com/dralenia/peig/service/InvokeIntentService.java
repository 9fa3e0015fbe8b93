package com.dralenia.peig.service;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.service.ApiRequest;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.utils.Intents;

import java.io.Serializable;

public class InvokeIntentService extends IntentService {

    public InvokeIntentService() {
        super(InvokeIntentService.class.getSimpleName());
    }

    /**
     * Check permission and execute extra action asynchronously
     *
     * @param intent Intent with extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ReceiverAsyncTask receiver = new ReceiverAsyncTask();
        receiver.context = getApplicationContext();
        receiver.intent = intent;
        receiver.app = getApplication();
        receiver.execute();
    }

    /**
     * Agent receiver task
     */
    private class ReceiverAsyncTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Intent intent;
        private Application app;

        @Override
        protected String doInBackground(String... strings) {
            if (checkPermission(intent)) {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("action")) {
                    // extra
                    String action = extras.getString("action");
                    ApiRequest request = extras.getParcelable("api_request");
                    Serializable processed = processExtraAction(action, request); // where processing takes place

                    ApiResponse response = new ApiResponse();
                    response.setData(processed);
                    sendResponse(response, intent);
                    // end extra
                } else {
                    // no action: acknowledge with true
                    final ApiResponse response = new ApiResponse();
                    response.setData(new Boolean(true));
                    sendResponse(response, intent);
                }
            }
            return null;
        }

        /**
         * Check existence of permissions in intent data
         *
         * @param intent Intent with permission data
         * @return true if valid, otherwise false
         */
        private boolean checkPermission(Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                if (!intent.getExtras().containsKey("permission_response")) return false;

                String responsePermission = extras.getString("permission_response");
                if (!responsePermission.equals("io.soltenix.app.lib.permission.SECURE")) return false;

                return true;
            } else {
                return false;
            }
        }

        /**
         * Send intent response
         *
         * @param response API Response object
         * @param intent Intend object
         */
        private void sendResponse(ApiResponse response, Intent intent) {
            intent.putExtra("api_response", response);
            Bundle bundle = intent.getExtras();

            Message msg = Message.obtain();
            msg.what = Intents.RESPONSE_RECEIVE;
            msg.setData(bundle);
            Messenger messenger = intent.getParcelableExtra("messenger");
            try { messenger.send(msg); } catch (RemoteException ignored) {}
        }

        /**
         * Process API actions
         *
         * @param action Extra action
         * @param request API request carrying the value to set
         * @return Processed result
         */
        private Serializable processExtraAction(String action, ApiRequest request) {
            // get sign in status from preferences
            if (action.equals("extra_action_get_sign_in")) {
                return new Boolean(PeigApplication.getPrefs().isOn());
            }

            // set the current sign in status in preferences, TODO: check whether we have permission to do so? what permission
            if (action.equals("extra_action_set_sign_in")) {
                Boolean signIn = (Boolean) request.getData();
                PeigApplication.getPrefs().setOn(signIn);
                return new Boolean(true);
            }

            // get security level from preferences
            if (action.equals("extra_action_get_security_level")) {
                return new Integer(PeigApplication.getPrefs().getSecurityLevel());
            }

            // set the current security level in preferences, TODO: check whether we have permission to do so? what permission
            if (action.equals("extra_action_set_security_level")) {
                Integer securityLevel = (Integer) request.getData();
                PeigApplication.getPrefs().setSecurityLevel(securityLevel);
                return new Boolean(true);
            }

            // get current language from preferences
            if (action.equals("extra_action_get_language")) {
                return PeigApplication.getPrefs().getLanguage();
            }

            // set the current language in preferences, TODO: check whether we have permission to do so? what permission
            if (action.equals("extra_action_set_language")) {
                String language = (String) request.getData();
                PeigApplication.getPrefs().setLanguage(language);
                return new Boolean(true);
            }

            // get current name from preferences
            if (action.equals("extra_action_get_name")) {
                return PeigApplication.getPrefs().getAppName();
            }

            // set the current name in preferences, TODO: check whether we have permission to do so? what permission
            if (action.equals("extra_action_set_name")) {
                String name = (String) request.getData();
                PeigApplication.getPrefs().setAppName(name);
                return new Boolean(true);
            }

            // get the current color from preferences
            if (action.equals("extra_action_get_color")) {
                return new Integer(PeigApplication.getPrefs().getAppColor());
            }

            // set the current color in preferences, TODO: check whether we have permission to do so? what permission
            if (action.equals("extra_action_set_color")) {
                Integer color = (Integer) request.getData();
                PeigApplication.getPrefs().setAppColor(color);
                return new Boolean(true);
            }

            return new Boolean(false);
        }
    }
}
