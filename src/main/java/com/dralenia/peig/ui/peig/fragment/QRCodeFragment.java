/*
 * Shows a camera panel that scans QR codes and sends each decoded link to HtmlActivity. An
 * Enums.QRMode state (STARTING, RUNNING, PAUSED, STOPPED, ERROR) decides which of five panels
 * previewShow makes visible. statusCheck drives that state from the app's on/off preference and a
 * connectivity test. startScan opens the camera through previewCamera and initCamera; initCamera
 * runs at once when a surface exists, or waits for the surface callback in CameraSurfaceHolder.
 * stopScan tears down in a fixed order: surface callback, DecoderHandler, camera driver, light
 * sensor. Two timers, armed in onResume and cleared in onPause, stop the scan after 60 s of
 * inactivity and recheck status every 3 s.
 */
package com.dralenia.peig.ui.peig.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralenia.common.log.Log;
import com.dralenia.peig.Config;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.communication.CommunicationTests;
import com.dralenia.peig.quick_code.DecoderHandler;
import com.dralenia.peig.quick_code.IDecoderToken;
import com.dralenia.peig.quick_code.ResultPointView;
import com.dralenia.peig.quick_code.camera.AmbientLightManager;
import com.dralenia.peig.quick_code.camera.CameraManager;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig.utils.Enums;
import com.dralenia.peig.utils.ScannerUtils;
import com.dralenia.util.UriHelper;
import com.dralenia.peig.utils.Intents;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.welcu.android.zxingfragmentlib.IConstants;

import io.soltenix.app.R;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * QRCodeFragment show camera preview, and handle it
 */
public class QRCodeFragment  extends Fragment implements IConstants, IDecoderToken{

    private static final String LOG_TAG = "QRCodeFragment";

    public static interface OnSetInstanceListener {
        public void setInstance(QRCodeFragment i);
    }
    /**
     * Set in onAttach and cleared in onDetach; onResume reads resources through it, so it must
     * only run while the fragment is attached.
     */
    private Activity mAttachedActivity;
    /**
     * One-shot flag: handlePostDialog sets it and the next onResume clears it and returns early.
     */
    private boolean postDialog = false;
    /**
     * Built once in onCreate. previewCamera adds it to the preview SurfaceHolder and stopScan
     * removes it; it also receives orientation events once surfaceCreated enables it.
     */
    private CameraSurfaceHolder surfaceHolderListener;

    // UI
    private TextView mTextViewCameraScanQRCode;
    private TextView mTextViewTapToCancel;
    private TextView mTextViewTapToScan;

    private RelativeLayout cameraPreview;
    /**
     * Delay state read by startScan: 2 means the first camera open has not been scheduled yet, 1
     * means a delayed start is pending, and 0 means the camera may open at once. The runnable in
     * onCreateView and the one posted by startScan both set it to 0.
     */
    protected int delayFirstInit = 2;
    /**
     * Bound to the looper of the thread that builds the fragment; it carries the delayed start,
     * the startup runnable and the click re-enable.
     */
    private final Handler mHandler = new Handler();

    /**
     * Current scan state. Outside this field's initializer, it is only written through setQRMode.
     */
    private Enums.QRMode mQRmodeStatus = Enums.QRMode.STARTING;	// QRMode status
    /**
     * Set to STARTING only when the preview is tapped during STARTING. The next
     * previewShow(RUNNING) consumes it and stops the scan instead of showing the surface.
     */
    private Enums.QRMode mQRmodePrevStatus = null;
    private ResultPointView mResultPointView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, ".onCreate");

        // getActivity is non-null in onCreate, so the listener gets a valid context for its
        // orientation sensor.
        surfaceHolderListener = new CameraSurfaceHolder(getActivity());
        setCallBack(new IResultCallback() {
            @Override
            public void result(Result rawResult) {
                Log.d(LOG_TAG, "Result format: " + rawResult.getBarcodeFormat());
                Uri intentData = Uri.parse(rawResult.getText() + "&qr=1");
                String dataString = intentData.toString();
                Log.d(LOG_TAG, "URI Result " + dataString);
                if(UriHelper.isUriValid(dataString)) {
                    startAuth(intentData);
                } else {
                    UriHelper.containsUriWebsite(dataString);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, ".onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_qr_code, container, false);

        mTextViewTapToScan = (TextView) rootView.findViewById(R.id.tap_to_scan);
        mTextViewTapToCancel = (TextView) rootView.findViewById(R.id.tap_to_cancel);
        mTextViewCameraScanQRCode = (TextView) rootView.findViewById(R.id.camera_scan_qr_code);
        // A freshly inflated layout has a new SurfaceView, so no surface can exist for it yet.
        hasSurface = false;
        // Started in previewCamera together with the camera and stopped in stopScan.
        this.ambientLightManager = new AmbientLightManager((Context) getActivity());

        // Start on already active QRCodes
        if( mQRmodeStatus == Enums.QRMode.STARTING ||
                mQRmodeStatus == Enums.QRMode.RUNNING) {
            // After 1.5 s, this clears delayFirstInit so a later startScan opens the camera
            // without its own 1 s delay. It also removes "extra_camera_startable" from the
            // activity intent, so startScan no longer finds that extra. It is only posted when the
            // state is STARTING or RUNNING.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The fragment may have been detached during the delay; without an activity
                    // there is no intent to read.
                    if(getActivity() == null) { return; }

                    delayFirstInit = 0;

                    Intent i = getActivity().getIntent();
                    if(i.getExtras() != null && i.getExtras().containsKey("extra_camera_startable")) {
                        i.getBooleanExtra("extra_camera_startable", true);
                        i.removeExtra("extra_camera_startable");
                    }

                    Log.d(LOG_TAG, "Starting in runnable");
                }
            }, 1500);

        }

        cameraPreview = (RelativeLayout) rootView.findViewById(R.id.cameraPreview);

        mResultPointView = (ResultPointView) cameraPreview.findViewById(R.id.result_view);
        // Stays hidden here; candidate points are only drawn through showResultPoint.
        mResultPointView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    /**
     *  When camera is clicked; clicks on the preview are disabled
     *  for a short time while the state is toggled
     */
    public void onClickedOnCamera () {
        // Clicks stay disabled for 700 ms, so a double tap cannot toggle twice while a start or
        // stop is in progress.
        cameraPreview.setClickable(false);

        Log.d(LOG_TAG, "## ------------");
        Log.d(LOG_TAG, "#onCameraClick, mQRmodeStatus=" + mQRmodeStatus);

        setAttachedActivityCamera(true);

        // Toggle pause/resume
        if ( mQRmodeStatus == Enums.QRMode.RUNNING
                || mQRmodeStatus == Enums.QRMode.STOPPED ) {
            // RUNNING or STOPPED leads to stopScan, which moves to PAUSED when statusCheck passes.
            stopScan();
        } else if(mQRmodeStatus == Enums.QRMode.PAUSED) {
            // PAUSED with no camera starts a scan. PAUSED with a camera still open is marked
            // RUNNING and then stopped, which closes the camera.
            if(cameraManager == null) {
                startScan();
            } else {
                setQRMode(Enums.QRMode.RUNNING);
                stopScan();
            }
        } else if(mQRmodeStatus == Enums.QRMode.STARTING) {
            // Tapping during STARTING records that state. When previewCamera later shows RUNNING,
            // previewShow stops the scan instead of showing the preview.
            mQRmodePrevStatus = Enums.QRMode.STARTING;
            setQRMode(Enums.QRMode.PAUSED);
            previewShow(mQRmodeStatus);
        }

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                cameraPreview.setClickable(true);
            }
        }, 700);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     *  Skips the state handling of the next onResume
     */
    public void handlePostDialog() {
        postDialog = true;
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "#.onResume,camera mQRmodeStatus=" + mQRmodeStatus);
        super.onResume();

        // If already in dialog mode
        if(postDialog) {
            // Only one resume is skipped. The timers are not re-armed and the panel is not
            // refreshed on that resume.
            postDialog = false;
            return;
        }

        // Both timers run only between onResume and onPause, because onPause removes them.
        resetQRInactivityTimer();
        resetQRConnectionTimer();


        // Choose camera preview based on current state of PEIG
        if ( mQRmodeStatus != Enums.QRMode.STARTING &&
                mQRmodeStatus != Enums.QRMode.RUNNING && statusCheck()) {
            // statusCheck only returns true after isPEIGOn() returned 1, so this branch normally
            // picks PAUSED.
            if(isPEIGOn() == 1) {
                setQRMode(Enums.QRMode.PAUSED);
            } else {
                setQRMode(Enums.QRMode.STOPPED);
            }
        }

        previewShow(mQRmodeStatus);

        Config.setThemeColor(getActivity());
        // Requires mAttachedActivity to be set; the colour comes from the theme that
        // Config.setThemeColor just applied.
        int color = mAttachedActivity.getResources().getColor(Config.getCurrentColor(mAttachedActivity));
        mTextViewTapToScan.setTextColor(color);
        mTextViewTapToCancel.setTextColor(color);

        // The camera container stays hidden after each resume until startScan makes it visible
        // again.
        hideBarcodePreview();
    }

    /**
     *  When scanner is in tab, make handle actions (resume,pause)
     */
    public void handleResume() {
        Log.d(LOG_TAG, ".handleResume camera");
        // startScan overwrites this with STARTING when it has to open a camera. If a camera is
        // already open, it only refreshes the panel.
        setQRMode(Enums.QRMode.PAUSED);
        startScan();
    }

    /**
     *  Remove handle actions (resume)
     */
    public void unhandleResume() {
        Log.d(LOG_TAG, ".unhandleResume camera");
        // stopScan then changes the state to PAUSED if statusCheck passes; otherwise the state
        // statusCheck left stays.
        setQRMode(Enums.QRMode.RUNNING);
        stopScan();
    }

    private void startAuth(Uri uri) {
        // The camera is closed before leaving. The request goes through the activity, so the
        // activity's onActivityResult receives REQUEST_CODE_START_AUTH_FROM_QRCODE, not this
        // fragment.
        stopScan();
        Intent qrIntent = new Intent(getActivity(), HtmlActivity.class);
        qrIntent.setData(uri);
        getActivity().startActivityForResult(qrIntent, Intents.REQUEST_CODE_START_AUTH_FROM_QRCODE);
    }

    @Override
    public void onPause(){
        Log.d(LOG_TAG, ".onPause camera");
        // Only the panel changes here; mQRmodeStatus keeps its value until stopScan runs
        // statusCheck.
        previewShow(Enums.QRMode.PAUSED);

        stopQRInactivityTimer();
        // The timers are removed before stopScan, so neither callback can reopen or recheck
        // anything after the pause.
        stopQRConnectionTimer();

        // stopScan also clears hasSurface, so the next start waits for surfaceCreated again.
        stopScan();
        super.onPause();
    }

    @Override
    public void onStop(){
        Log.d(LOG_TAG, ".onStop camera");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.d(LOG_TAG, "#onDettach");
        super.onDetach();
        // From here on, isPEIGOn returns -1, so statusCheck fails and only shows the stopped
        // panel.
        mAttachedActivity = null;
    }

    @Override
    public void onAttach (Activity activity) {
        Log.d(LOG_TAG, "#onAttach, activity=" + activity);
        super.onAttach(activity);
        mAttachedActivity = activity;
        // Registers this fragment with HtmlActivity so that activity can call back into the
        // scanner.
        if(mAttachedActivity instanceof HtmlActivity) {
            ((HtmlActivity) mAttachedActivity).setInstance(this);
        }
    }

    /**
     *  IDecoderToken
     */
    private DecoderHandler barhandler;
    /**
     * A null value means "camera stopped". It is created in previewCamera and nulled at the end of
     * stopScan, and startScan, stopScan and onClickedOnCamera branch on it.
     */
    private CameraManager cameraManager;
    private String characterSet;
    private AmbientLightManager ambientLightManager;

    /**
     * True only between surfaceCreated and the next surfaceDestroyed, stopScan or onCreateView.
     * previewCamera uses it to decide between opening the camera now and waiting for the callback.
     */
    private boolean hasSurface;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;

    /**
     * The last decoded result; previewCamera clears it for each new camera session.
     */
    private Result lastResult;
    /**
     * A result waiting for barhandler to exist. decodeOrStoreSavedBitmap sends it and then clears
     * it.
     */
    private Result savedResultToShow;

    @Override
    public Handler getHandler() {
        // Returns null before initCamera creates the handler and after stopScan ends it.
        return barhandler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Delegates with a scale factor of 1.0.
        handleDecode(rawResult, barcode, 1.0f);
    }

    @Override
    public ResultPointCallback getResultPointCallback() {
        return mResultPointCallback;
    }

    /**
     * Called by the decoder with candidate finder points; the points collect in the result view
     * until showResultPoint draws them.
     */
    final ResultPointCallback mResultPointCallback = new ResultPointCallback() {
        @Override
        public void foundPossibleResultPoint(ResultPoint point) {
            mResultPointView.addPossibleResultPoint(point);
        }
    };

    @Override
    public void onRestartPreviewAndDecode() {
        // Each time preview and decoding restart, the points found so far are drawn.
        showResultPoint();
    }

    private void showResultPoint() {
        mResultPointView.showPossibleResultPoints();
    }

    // QR Code display mode control { ---------------------------------------------- ||

    /**
     * Set QR Start/Pause/Stop/Error mode
     * @param mode
     */
    public synchronized void setQRMode(Enums.QRMode mode) {
        mQRmodeStatus = mode;
    }

    public boolean statusCheck() {
        // Checks run in this order: detached (-1), switched off (0), then base connectivity. For
        // -1, only the stopped panel is shown and the stored state is kept; for 0 and a failed
        // connectivity test, the state becomes STOPPED or ERROR. Returns true only when the app is
        // on and connectivity passes. Every caller therefore also gets these panel changes as a
        // side effect.
        int onoff = isPEIGOn();
        if ( onoff == 0 ) {
            setQRMode(Enums.QRMode.STOPPED);
            previewShow(mQRmodeStatus);
            return false;

        } else if ( onoff == -1 ){
            previewShow(Enums.QRMode.STOPPED);
            return false;

        } else if ( ! CommunicationTests.testBaseConnectivity(getActivity()) ) {
            setQRMode(Enums.QRMode.ERROR);
            previewShow(mQRmodeStatus);
            return false;
        }

        return true;
    }

    private void pauseScan() {
        // Moves to PAUSED only while the app is on; otherwise nothing changes.
        if( isPEIGOn() == 1 )  {
            setQRMode(Enums.QRMode.PAUSED);
            previewShow(mQRmodeStatus);
        }
    }

    /**
     *  Start QR detection, called only when QR code is visible
     *  @category ScannerUI
     */
    private void startScan() {
        Log.d(LOG_TAG, "#startScan camera, mQRmodeStatus=" + mQRmodeStatus);
        Log.d(LOG_TAG, "Camera preview size: " + cameraPreview.getWidth() + "/" + cameraPreview.getHeight());

        // On failure, the panel and state set by statusCheck stay as they are.
        if(!statusCheck()) return;

        // With a camera already open, only the panel is refreshed; previewShow(RUNNING) may still
        // stop the scan if a tap came during STARTING.
        if(cameraManager != null) { // Change display
            previewShow(Enums.QRMode.RUNNING);
            return;
        }

        // From now on, the scan is stopped 60 s later unless the timer is reset again.
        resetQRInactivityTimer();

        // hideBarcodePreview sets this container to GONE, so it has to be shown again before the
        // camera panels can appear.
        getView().findViewById(R.id.cameraPreview).setVisibility(View.VISIBLE);

        setQRMode(Enums.QRMode.STARTING);
        previewShow(mQRmodeStatus);

        // Init camera
        switch( delayFirstInit ) {
            // Delay already done: fall through to the intent check and open the camera.
            case 0:
                break;
            // A delayed start is pending, and its runnable will call startScan again.
            case 1:
                // Continue loop until previous timer to send bar preview finish
                return;
            // First start: the open is postponed by 1 s. The runnable clears the delay and calls
            // startScan again, which rechecks status and then passes through case 0. For example,
            // a tap at time t opens the camera at t + 1000 ms if the fragment is still resumed.
            case 2:
                delayFirstInit = 1;
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        delayFirstInit = 0;
                        // A screen left meanwhile opens no camera; a tap starts the scan once it is back.
                        if (!isResumed()) { return; }
                        startScan();
                    }
                }, 1000);
                return;
        }

        {
            // The activity intent can veto the open. "extra_camera_startable" defaults to false
            // when missing. For example, extras holding only "extra_reload" give isStartable =
            // false, so the scan is stopped and no camera opens. The startable extra is always
            // removed, but the reload extra is only removed when the scan is stopped.
            Intent i = getActivity().getIntent();
            Bundle extras = i.getExtras();
            if( extras != null && !extras.isEmpty() &&
                    (extras.containsKey("extra_camera_startable") ||
                            extras.containsKey("extra_reload")) ) {

                // Used boolean as a flag
                boolean isStartable = i.getBooleanExtra("extra_camera_startable", false);
                boolean isReload = i.getBooleanExtra("extra_reload", false);

                i.removeExtra("extra_camera_startable");

                if(!isStartable || isReload) {
                    i.removeExtra("extra_reload");

                    setQRMode(Enums.QRMode.RUNNING);
                    stopScan();
                    return;
                }
            }

            previewCamera();
        }

    }

    /**
     * Preview camera TG to see QR bar code
     * @category ScannerUI
     */
    public void previewCamera() {
        Log.d(LOG_TAG, ".previewCamera");


        // Needs the fragment's view; it is called from startScan after the container has been made
        // visible.
        View v = getView();
        SurfaceView surfaceView = (SurfaceView) v.findViewById(R.id.previewSurface);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        final float resultViewSize = getResources().getDimension(R.dimen.resultpoint_preview);
        final float density = getResources().getDisplayMetrics().density;

        setAttachedActivityCamera(true);


        // A new CameraManager is built on each open; stopScan closes and drops the previous one.
        cameraManager = new CameraManager(getActivity(),v);
        Point displaySize = ScannerUtils.getDisplaySize(getActivity());
        // The framing square is 70% of the shorter display side. For example, a 1080×1920 display
        // gives round(1080 × 0.7) = 756, so a 756×756 rectangle.
        int framingSize = Math.min(displaySize.x, displaySize.y);
        cameraManager.setManualFramingRect(Math.round(framingSize * 0.7f), Math.round(framingSize * 0.7f));

        // initCamera creates a new DecoderHandler only while this is null, so a handler from an
        // earlier session is never reused.
        barhandler = null;
        lastResult = null;

        // hasSurface is reset in onCreateView, in surfaceDestroyed and in stopScan, and set only by
        // surfaceCreated.
        if (hasSurface) {
            // The surface still exists, so surfaceCreated() won't be called; init the camera here.
            // stopScan, which onPause runs, clears the flag, so a pause does not lead here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(surfaceHolderListener);

            // On platforms older than Gingerbread, a camera preview needs a push-buffer surface
            // type.
            if (!ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }

        {
            // The state becomes RUNNING at once, even when the camera is still waiting for
            // surfaceCreated.
            ambientLightManager.start(cameraManager);
            decodeFormats = null;
            characterSet = null;

            setQRMode(Enums.QRMode.RUNNING);
            previewShow(mQRmodeStatus);
        }
    }

    /**
     *  Stop QR detection, called only when QR code is visible
     */
    public void stopScan() {
        // The inactivity timer is removed first, so a pending timeout cannot call stopScan a
        // second time.
        stopQRInactivityTimer();

        Log.d(LOG_TAG, "#stopScan, mQRmodeStatus=" + mQRmodeStatus);

        // Runs even when no camera is open, so this method also serves to move the state and panel
        // to PAUSED.
        if(statusCheck() ) {
            setQRMode(Enums.QRMode.PAUSED);
            previewShow(mQRmodeStatus);
        }

        // Everything below releases camera resources, which exist only while cameraManager is set.
        if( cameraManager == null ) return; // Camera already stopped

        setAttachedActivityCamera(false);

        {
            // getView may be null once the view is gone; any exception is swallowed, so the
            // handler and driver are still released.
            try {
                View v = getView();
                SurfaceView surfaceView = (SurfaceView) v.findViewById(R.id.previewSurface);
                SurfaceHolder surfaceHolder = surfaceView.getHolder();

                surfaceHolder.removeCallback(surfaceHolderListener);
                // Without the callback no surfaceDestroyed arrives, so the next start waits for a new surface.
                hasSurface = false;
                // Releasing the surface makes the next open wait for a fresh surfaceCreated.
                surfaceHolder.getSurface().release();

            } catch(Exception e) { }

        }

        // Stop the barhandler before releasing the camera device
        if(barhandler != null) {
            // Nulling the handler makes restartPreviewAfterDelay skip its message and makes
            // decodeOrStoreSavedBitmap store results instead of sending them.
            barhandler.quitSynchronously();
            barhandler = null;
        }

        // The driver is closed after the decoder thread has quit, then the light sensor is
        // stopped.
        cameraManager.closeDriver();
        cameraManager = null;
        ambientLightManager.stop();

        // Hide barcode preview
        hideBarcodePreview();

    }

    /**
     *  Hide bar code preview
     */
    private void hideBarcodePreview() {
        // Requires the fragment's view. Unlike previewShow, there is no try here.
        getView().findViewById(R.id.cameraPreview).setVisibility(View.GONE);
    }

    private void setAttachedActivityCamera(boolean back) {

    }

    /**
     * Sends the saved result to the decoder handler, or keeps it until the handler exists.
     *
     * @param bitmap not used
     * @param result result to show, or null to send a previously saved one
     */
    private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
        // Bitmap is not used
        if (barhandler == null) {
            // Without a handler, the given result replaces any saved one, including with null.
            savedResultToShow = result;
        } else {
            // With a handler, a new result takes the place of the saved one. The result is sent as
            // decode_succeeded with the Result as the message object, and then the slot is
            // emptied. initCamera passes null, which only flushes a saved result.
            if (result != null) {
                savedResultToShow = result;
            }
            if (savedResultToShow != null) {
                Message message = Message.obtain(barhandler, R.id.decode_succeeded, savedResultToShow);
                barhandler.sendMessage(message);
            }
            savedResultToShow = null;
        }
    }

    /**
     * Set in onCreate; handleDecode hands each result to it.
     */
    private IResultCallback mCallBack;
    public static interface IResultCallback {
        public void result(Result rawResult);
    }

    public void setCallBack(IResultCallback callback) {
        mCallBack = callback;
    }

    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // If the callback starts authentication, startAuth calls stopScan and barhandler becomes
        // null before the restart below.
        lastResult = rawResult;

        if(mCallBack != null) {
            mCallBack.result(rawResult);
        }

        // restart_preview is posted to DecoderHandler after 500 ms. Nothing is posted if the handler is
        // already gone.
        restartPreviewAfterDelay(500L);
    }

    /**
     * Init camera and barhandler
     *
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // surfaceCreated can pass a null holder after logging it, and this check then throws
        // IllegalStateException.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        try {
            // If openDriver or the setup throws, the error is only logged and barhandler is not
            // created, so no decoding starts in this session.
            cameraManager.openDriver(surfaceHolder);
            // The same display-derived rotation goes to the camera and the result view, so drawn
            // points line up with the preview.
            int rotation = ScannerUtils.getDisplayOrientation((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
            cameraManager.getCamera().setDisplayOrientation(rotation);
            mResultPointView.setCameraManager(cameraManager);
            mResultPointView.setOrientation(rotation);
            if (barhandler == null) {
                barhandler = new DecoderHandler(this);
            }
            // Sends a result saved while no handler existed.
            decodeOrStoreSavedBitmap(null, null);
        } catch (IOException ioe) {
            Log.w(LOG_TAG, ioe);
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Unexpected error initializing camera", e);
        }
    }

    /**
     * Send a delayed restart of preview and decode.
     */
    private void restartPreviewAfterDelay(long delayMS) {
        // No handler means the scan has stopped, so no restart message is queued.
        if (barhandler != null) {
            barhandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    //*** Camera Preview Visualizer -----------|||___

    private boolean previewShow(Enums.QRMode mode) {
        // For each mode, exactly one of the five panels is made visible. Any exception, for
        // example when there is no view, is logged and gives false.
        Log.d(LOG_TAG, ".previewShow camera, mode=" + mode);

        try {
            // Get QR camera panel views
            View v = getView();
            SurfaceView previewSurface = (SurfaceView) v.findViewById(R.id.previewSurface);
            RelativeLayout previewPaused = (RelativeLayout) v.findViewById(R.id.previewPaused);
            RelativeLayout previewStopped = (RelativeLayout) v.findViewById(R.id.previewStopped);
            RelativeLayout previewStarting = (RelativeLayout) v.findViewById(R.id.previewStarting);
            RelativeLayout previewError = (RelativeLayout) v.findViewById(R.id.previewError);

            // Change QR camera panel view states
            if ( mode == Enums.QRMode.RUNNING ) {
                // If in starting mode and only want to show on click
                if(mQRmodePrevStatus != null && mQRmodePrevStatus == Enums.QRMode.STARTING) {
                    // Cleared before stopScan, which then calls previewShow(PAUSED), so this
                    // branch cannot run twice.
                    mQRmodePrevStatus = null;
                    stopScan();
                } else {
                    previewSurface.setVisibility(View.VISIBLE);
                    previewPaused.setVisibility(View.GONE);
                    previewStopped.setVisibility(View.GONE);
                    previewStarting.setVisibility(View.GONE);
                    previewError.setVisibility(View.GONE);
                }

            } else if ( mode == Enums.QRMode.PAUSED ) {
                previewSurface.setVisibility(View.GONE);
                previewPaused.setVisibility(View.VISIBLE);
                previewStopped.setVisibility(View.GONE);
                previewStarting.setVisibility(View.GONE);
                previewError.setVisibility(View.GONE);

            } else if ( mode == Enums.QRMode.STOPPED ) {
                previewSurface.setVisibility(View.GONE);
                previewPaused.setVisibility(View.GONE);
                previewStopped.setVisibility(View.VISIBLE);
                previewStarting.setVisibility(View.GONE);
                previewError.setVisibility(View.GONE);

            }else if ( mode == Enums.QRMode.ERROR) {
                previewSurface.setVisibility(View.GONE);
                previewPaused.setVisibility(View.GONE);
                previewStopped.setVisibility(View.GONE);
                previewStarting.setVisibility(View.GONE);
                previewError.setVisibility(View.VISIBLE);

            } else if( mode == Enums.QRMode.STARTING ) {
                // Starts the rotate animation on the starting icon whenever the starting panel is
                // shown.
                startAnimationRotateDuringStartingQr(v);

                previewSurface.setVisibility(View.GONE);
                previewPaused.setVisibility(View.GONE);
                previewStopped.setVisibility(View.GONE);
                previewStarting.setVisibility(View.VISIBLE);
                previewError.setVisibility(View.GONE);
            }

            return true; // Preview show OK

        } catch(Exception e) {
            e.printStackTrace();
            Log.w(LOG_TAG, "Preview show failed.");
            return false; // Preview show failed
        }
    }

    private void startAnimationRotateDuringStartingQr(View v) {
        ImageView view = (ImageView) v.findViewById(R.id.QRStarting);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        view.startAnimation(anim);
    }

    /**
     *  Check if PEIG is started at all
     * @return 0 - stop, 1 - start, -1 - error
     */
    private int isPEIGOn() {
        // Returns -1 once the fragment is detached or has no activity; otherwise it reports the
        // on/off flag from the app preferences.
        if (this.isDetached()	|| 	getActivity() == null ) {
            return -1;
        }

        boolean isOn = PeigApplication.getPrefs().isOn();
        if(isOn)	return 1;
        else		return 0;
    }

    //*** --------||| QR status change/detection |||--------*** //

    /**
     * Timer to turn off the QR camera after 60s of inactivity
     */
    private final Handler mQRtimeoutHandler = new Handler() {
        // no handler
        @Override
        public void handleMessage(Message msg) {

        }
    };
    /**
     * 60000 ms is 60 s of inactivity before the scan is stopped.
     */
    private static final long QR_INACTIVITY = 60000;	// in (ms)
    /**
     * When it fires, the camera closes through stopScan.
     */
    private final Runnable mQRtimeoutCallback = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    public final void resetQRInactivityTimer() {

        // Removing before posting keeps at most one timeout pending, so each call restarts the
        // full 60 s.
        mQRtimeoutHandler.removeCallbacks(mQRtimeoutCallback);	// remove previously queued job
        mQRtimeoutHandler.postDelayed(mQRtimeoutCallback, QR_INACTIVITY);
    }
    private void stopQRInactivityTimer() {
        mQRtimeoutHandler.removeCallbacks(mQRtimeoutCallback);
    }

    /**
     * Timer to check connectivity every 3s,
     */
    private final Handler mQRconnectivityHandler = new Handler() {
        // no handler
        @Override
        public void handleMessage(Message msg) {

        }
    };
    /**
     * 3000 ms, so status is rechecked every 3 s.
     */
    private static final long QR_CONNECTION_TEST = 3000;	// in (ms)
    /**
     * Each run re-arms itself, so it repeats every 3 s until stopQRConnectionTimer removes it in
     * onPause.
     */
    private final Runnable mQRconnectivityCallback = new Runnable() {
        @Override
        public void run() {

            if(mQRmodeStatus == null)  {
                return;
            }

            // statusCheck may already have changed the state and panel before the branches below
            // read mQRmodeStatus.
            boolean status = statusCheck();
            // Example: the app is switched back on while STOPPED, statusCheck passes, and stopScan
            // moves the state to PAUSED.
            if ( mQRmodeStatus == Enums.QRMode.STOPPED) {
                if(status) {
                    stopScan(); // force stop
                }
                resetQRConnectionTimer();
                return;

            } else if ( mQRmodeStatus == Enums.QRMode.ERROR && status) {
                // Connectivity has returned after an error, so the paused panel comes back.
                pauseScan();

            } else if ((mQRmodeStatus == Enums.QRMode.PAUSED || mQRmodeStatus == Enums.QRMode.RUNNING) && ! status) {
                // The app went off or lost connectivity while the camera could be open, so it is
                // closed. STARTING is not handled by any branch.
                stopScan();
            }
            resetQRConnectionTimer();
        }
    };
    private void resetQRConnectionTimer() {
        mQRconnectivityHandler.removeCallbacks(mQRconnectivityCallback);// remove previously queued job
        mQRconnectivityHandler.postDelayed(mQRconnectivityCallback, QR_CONNECTION_TEST);
    }
    private void stopQRConnectionTimer() {
        mQRconnectivityHandler.removeCallbacks(mQRconnectivityCallback);
    }

    /**
     * Surface callback that initializes the camera and tracks device orientation
     */
    private class CameraSurfaceHolder extends OrientationEventListener implements SurfaceHolder.Callback {

        /**
         * The context is used for the device orientation sensor.
         */
        CameraSurfaceHolder(Context context) {
            super(context);
        }

        /**
         * Orientation angles in degrees, as reported by OrientationEventListener.
         */
        static final int ROTATION_LANDSCAPE_LEFT = 90;
        static final int ROTATION_LANDSCAPE_RIGHT = 270;

        private int rotation = -1;
        /**
         * Integer.MIN_VALUE marks "no reading yet"; the first event sets the baseline orientation
         * and rotation.
         */
        private int prevOrientation = Integer.MIN_VALUE;

        @Override
        public void onOrientationChanged(int orientation) {
            if(prevOrientation == Integer.MIN_VALUE) {
                prevOrientation = orientation;
                rotation = getRotation(orientation);
            }

            int currRotation = getRotation(orientation);
            if(currRotation != -1) {
                if(rotation != currRotation) {
                }
            }
        }

        /**
         * Maps an angle to the nearest landscape rotation within 45°. For example, 100 gives 90
         * and 250 gives 270. 180 gives -1 (90 away from both), and 45 gives -1 because the bound
         * is strict. The unknown orientation (-1) also gives -1.
         */
        private int getRotation(int rotation) {
            if(Math.abs(rotation - ROTATION_LANDSCAPE_LEFT) < 45) {
                return ROTATION_LANDSCAPE_LEFT;
            } else if(Math.abs(rotation - ROTATION_LANDSCAPE_RIGHT) < 45) {
                return ROTATION_LANDSCAPE_RIGHT;
            } else {
                return -1;
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A null holder is only logged here; initCamera then throws for it.
            if (holder == null) {
                Log.e(LOG_TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
            }
            // The guard makes the camera open only once per surface. enable starts orientation
            // events for this listener.
            if (!hasSurface) {
                hasSurface = true;
                initCamera(holder);
                this.enable();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes the next previewCamera wait for a new surfaceCreated;
            // orientation events stop.
            hasSurface = false;
            this.disable();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    }

}
