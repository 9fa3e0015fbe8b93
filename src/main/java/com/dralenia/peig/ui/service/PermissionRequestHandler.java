/*
 * Decides which resources of a WebView PermissionRequest to grant by checking the host activity's
 * microphone and camera permissions. Below Android M everything requested is granted at once. From
 * M on, audio and video capture are sorted into granted and denied. When any are denied, the
 * missing Android permissions are requested and the outcome arrives through an OnRequestPermission
 * callback. The caller's Permission implementation carries out the final grant or deny.
 */
package com.dralenia.peig.ui.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.PermissionRequest;

import com.dralenia.peig.ui.common.BaseHelperActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grants or denies WebView permission requests based on runtime permissions
 *
 */
public class PermissionRequestHandler {

    private BaseHelperActivity activity;
    private Permission permission;

    private PermissionRequestHandler() {
    }

    /**
     * The activity must be a BaseHelperActivity, or this cast throws ClassCastException.
     */
    public static PermissionRequestHandler newInstance(Activity activity, Permission permission) {
        PermissionRequestHandler permissionRequestHandler = new PermissionRequestHandler();
        permissionRequestHandler.activity = (BaseHelperActivity) activity;
        permissionRequestHandler.permission = permission;
        return permissionRequestHandler;
    }

    public void checkPermissions(PermissionRequest permissionRequest) {

        // for API level lower than 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions start at API 23; below it, the whole request is granted with the
            // one-argument grant.
            permission.grant(permissionRequest);
            return;
        }

        List<String> grantedList = new ArrayList<String>();
        List<String> deniedList = new ArrayList<String>();
        List<String> permissionList = new ArrayList<String>();

        // Resources other than audio and video capture land in neither list, so they are left out
        // of any grant.
        for (String permissionTmp : permissionRequest.getResources()) {
            if (permissionTmp.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                if (activity.checkPermissionMic()) {
                    // grant
                    grantedList.add(permissionTmp);
                } else {
                    // deny (need to grant)
                    deniedList.add(permissionTmp);
                    permissionList.add(Manifest.permission.RECORD_AUDIO);
                    // MODIFY_AUDIO_SETTINGS is asked for together with RECORD_AUDIO, but only
                    // RECORD_AUDIO decides the audio result in the callback.
                    permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                }
            }
            if (permissionTmp.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                if (activity.checkPermissionCamera()) {
                    // grant
                    grantedList.add(permissionTmp);
                } else {
                    // deny (need to grant)
                    deniedList.add(permissionTmp);
                    permissionList.add(Manifest.permission.CAMERA);
                }
            }
        }

        if (deniedList.isEmpty()) {
            // Example: audio and video requested with both permissions held grants both; a request
            // holding only other resources grants an empty array.
            permission.grant(permissionRequest, grantedList.toArray(new String[0]));
        } else {
            // request and check the result
            OnRequestPermission onRequestPermissionResult = new OnRequestPermission() {

                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // Starts from the resources already granted, so a partial refusal keeps them;
                    // example: mic held and camera refused gives only audio capture.
                    List<String> result = new ArrayList<String>(grantedList);
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (permission.equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            result.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        }
                        if (permission.equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            result.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        }
                    }

                    // Denies only when nothing was granted, either earlier or in this result.
                    if (result.isEmpty()) {
                        PermissionRequestHandler.this.permission.deny(permissionRequest);
                    } else {
                        PermissionRequestHandler.this.permission.grant(permissionRequest, result.toArray(new String[0]));
                    }
                }
            };
            activity.requestPermission(permissionList.toArray(new String[0]), onRequestPermissionResult);
        }
    }

    /**
     * The caller implements this to act on the WebView request; the one-argument grant is used
     * only below API 23.
     */
    public interface Permission {
        public void grant(PermissionRequest permissionRequest, String[] grantedPermissions);
        public void grant(PermissionRequest permissionRequest);
        public void deny(PermissionRequest permissionRequest);
    }

    /**
     * Receives the result of activity.requestPermission; both arrays line up index for index.
     */
    public interface OnRequestPermission {
        void onRequestPermissionsResult(String[] permissionsTmp, int[] grantResults);
    }
}
