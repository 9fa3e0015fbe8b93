/*
 * Supplies the Android-side answers the HTML user workflow asks for: platform type, security
 * level, app name and color, a device description, a hashed hardware id, root-check results,
 * available comfort factors, the push token, and SMS sending. Most values are read from
 * PeigApplication's static preferences, context and device id when called; none are cached here.
 */
package com.dralenia.peig.env;

import android.os.Build;

import com.dralenia.common.log.Log;
import com.dralenia.contansts.PeigTechnology;
import com.dralenia.env.Color;
import com.dralenia.env.DeviceIdentification;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.env.PeigUserWorkflowHtml;
import com.dralenia.env.WebGuiPrototype;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.UICallback;
import com.dralenia.peig.persistence.PeigPersistenceFile;
import com.dralenia.peig.pictureBoard.ImageProcessor;
import com.dralenia.peig.root.RootDetectTests;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig.utils.Intents;
import com.dralenia.peig_core.PeigCoreLocalCheckResult;
import com.dralenia.peig_core.PeigCorePeigId;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.util.res.PeigRes;

import io.soltenix.app.R;

import java.util.ArrayList;
import java.util.List;

public class PeigUserWorkflowHtmlAndroid extends PeigUserWorkflowHtml {

	private static final String LOG_TAG = "PeigUserWorkflowHtmlAndroid";

	public PeigUserWorkflowHtmlAndroid(WebGuiPrototype webGui, ImageProcessor<byte[]> imgProcessor, PeigStoreDisc storeDisc, PeigPersistenceFile persistence, PeigRes res) {
		super(webGui, imgProcessor, storeDisc, persistence, res);
	}

	@Override
	public PeigTechnology getPeigTechnology() {
		return PeigTechnology.ANDROID;
	}

	@Override
	public int getDefaultSecurity() {
		return PeigApplication.getPrefs().getSecurityLevel();
	}

	/**
	 * Builds the identity from stored preferences. A stored color of 0 means unset and becomes mid
	 * grey. The type string comes from the Build manufacturer, model and product plus the
	 * screen_type resource, joined by DeviceIdentification.
	 */
	@Override
	public PeigCorePeigId getPeigId() {
		PeigCorePeigId id = new PeigCorePeigId();
		id.setPeigName(PeigApplication.getPrefs().getAppName());
		int appColor = PeigApplication.getPrefs().getAppColor();
		if (appColor == 0) {
			appColor = 0x7c7c7c;	//fallback
		}
		id.setPeigColor(new Color(appColor));
		DeviceIdentification dev = DeviceIdentification.newInstance();
		dev.setManufacturer(Build.MANUFACTURER);
		dev.setModel(Build.MODEL);
		dev.setProduct(Build.PRODUCT);
		dev.setDevicetype(PeigApplication.getContext().getResources().getString(R.string.screen_type));
		id.setPeigType(dev.stringValue());
		return id;
	}

	private UICallback mUICallback;

	@Override
	public byte[] getWarningIcon() {
		return ApplicationUtils.getByteStreamFromDrawable(PeigApplication.getInstance(), R.drawable.warning);
	}
	
	@Override
	public byte[] getHwIdentification(int securityLevel) {
		// Stays null if the digest fails, so callers must handle a missing id.
		byte[] placeholderHW = null;
		
		try {
			// The result does not depend on securityLevel. It is the SHA-1 digest (20 bytes) of
			// the device id's bytes in the default charset.
			String devid = PeigApplication.getDevideId();
			byte[] bytesHW = devid.getBytes();
			
			placeholderHW = PeigCryptoServices.doDigest(bytesHW, "SHA-1");

		} catch (Exception e) {
			Log.e(LOG_TAG, "Digest for HW identification failed.", e);
		}
		
		return placeholderHW;
	}
	
	@Override
	public List<PeigCoreLocalCheckResult> doLocalCheck() {
		return RootDetectTests.getResults();
	}

	@Override
	public ArrayList<LocalFactorTechnology> getAvailableComfortFactorTechnology(int security) {
		// Order is fingerprint, Bluetooth, NFC, each added only if present. The list is empty when
		// none are available, and security is not consulted.
		ArrayList<LocalFactorTechnology> lfList = new ArrayList<LocalFactorTechnology>();
		if (ApplicationUtils.isFingerprintAvailable(PeigApplication.getContext())) {
			lfList.add(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID);
		}
		if (ApplicationUtils.isBluetoothAvailable()) {
			lfList.add(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE);
		}
		if (ApplicationUtils.isNFCAvailable(PeigApplication.getContext())) {
			lfList.add(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG);
		}
		return lfList;
	}

	public void setUICallback(UICallback mUICallback) {
		this.mUICallback = mUICallback;
	}

	@Override
	public String getPushToken() {
		return PeigApplication.getPrefs().getPushToken();
	}
	
	/**
	 * Exposes the parent's static digest under this class's name.
	 */
	@SuppressWarnings("unused")
	public static String doBase64Digest(byte[] input) {
		return PeigUserWorkflowHtml.doBase64Digest(input);
	}

	@Override
	public PeigReturnCode sendSms(String pattern, String peigPhoneNumber, int intSmsSecurity) {
		PeigApplication app = PeigApplication.getInstance();
		PeigReturnCode rc;
		// The result of the SMS intent is wrapped as a return code; intSmsSecurity is not used
		// here.
		rc = PeigReturnCode.create(Intents.sendSMS(app, pattern, peigPhoneNumber));
		return rc;
	}
}
