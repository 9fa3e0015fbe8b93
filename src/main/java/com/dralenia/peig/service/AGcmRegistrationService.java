/*
 * IntentService whose onHandleIntent is empty, so started intents are received on its worker
 * thread and ignored.
 */
package com.dralenia.peig.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * GCM registration intent service
 */
public class AGcmRegistrationService extends IntentService {

    private static final String LOG_TAG = AGcmRegistrationService.class.getSimpleName();

    /**
     * The no-argument constructor names the worker thread after the class.
     */
    public AGcmRegistrationService() {
        super(LOG_TAG);
    }

    public AGcmRegistrationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
