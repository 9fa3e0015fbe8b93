/*
 * Builds the FirebaseOptions used to initialise Firebase by reading the app id, API key, sender
 * id, database URL, tracking id, storage bucket and project id from the given context's string
 * resources.
 */
package com.dralenia.peig.service.fcm;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

import io.soltenix.app.R;

public class FirebaseHelper {

    public static FirebaseOptions getOptions(Context context) {
        // Every value comes from context.getString, so a missing resource throws
        // Resources.NotFoundException before build is reached.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.google_app_id))
                .setApiKey(context.getString(R.string.google_api_key))
                .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
                .setDatabaseUrl(context.getString(R.string.firebase_database_url))
                .setGaTrackingId(context.getString(R.string.ga_trackingId))
                .setStorageBucket(context.getString(R.string.google_storage_bucket))
                .setProjectId(context.getString(R.string.project_id)).build();
        return options;
    }
}
