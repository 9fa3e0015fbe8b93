/*
 * Adapts the workflow's abstract GUI callbacks to a web front end by forwarding almost every call
 * to the WebGuiBase held in webGui, taking dialog titles and labels from the PeigRes resources.
 * Confirmation dialogs return an int that is compared with 1 to decide acceptance.
 * displayOffLineAuthData loops so the user can flip between the login word and the user and pass
 * numbers. getHwIdentification derives an identifier from the token identification on peigDisc.
 * Several overrides return fixed values (empty lists, null, 0, false, a constant return code)
 * instead of reaching the GUI. webGui must be set through the constructor or setWebGui before any
 * delegating method runs.
 */
package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.contansts.PeigTechnology;
import com.dralenia.peig.persistence.PeigPersistenceFile;
import com.dralenia.peig.persistence.ProviderVO;
import com.dralenia.peig.pictureBoard.ImageProcessor;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreOffLineLoginData;
import com.dralenia.peig_core.PeigCorePeigId;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.util.CoreUtils;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.res.PeigRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class supporting web user workflow
 */
public class PeigUserWorkflowHtml extends PeigUserWorkflow<byte[]> {

	/**
	 * Shared by every GUI callback; most read it through getWebGui(), while updateBrowserControl,
	 * enforceHomeAim and wipe read the field directly.
	 */
	protected WebGuiBase webGui = null;

	/**
	 * The image processor, disc store, persistence file and resources go to the superclass; only
	 * the web GUI is kept here.
	 */
	public PeigUserWorkflowHtml(WebGuiBase webGui, ImageProcessor<byte[]> imageProcessor, PeigStoreDisc peigDisc,
			PeigPersistenceFile persistenceFile, PeigRes peigRes) {
		super(imageProcessor, peigDisc, persistenceFile, peigRes);
		this.webGui = webGui;
	}

	public WebGuiBase getWebGui() {
		return webGui;
	}

	public void setWebGui(WebGuiBase webGui) {
		this.webGui = webGui;
	}

	@Override
	public byte[] getLocalFactorKeyboard(PictureBoardModel<byte[]> pictureBoardModel, String serverAppId,
			String local, String server, boolean isLocked) {
		// The picture board is rendered by the web GUI as bytes, with isLocked passed through so
		// the GUI can show the locked state.
		return getWebGui().getPictureBoardStory(pictureBoardModel, serverAppId, local, server, isLocked);
	}

	@Override
	public byte[] getLocalFactorBt(String btName, String btMac, String code, String local) {
		// A null btName means no device is chosen yet, so the selector page is returned; otherwise
		// the confirmation page for the named device, MAC and code.
		if (btName == null) {
			return getWebGui().htmlBluetoothSelector();
		} else {
			return getWebGui().htmlBluetoothConfirm(btName, btMac, code, local);
		}
	}

	@Override
	public byte[] getLocalFactorNfc(String nfcName, String serverAppId, String local) {
		return getWebGui().htmlNfc(nfcName, serverAppId, local);
	}

	@Override
	public int getLocalFactorFingerprintTouchId(String fingerprintName, String serverAppId, String local) {
		return getWebGui().htmlFingerprintTouchId(fingerprintName, serverAppId, local);
	}

	@Override
	@Deprecated
	public void guiAuthenticationFinished(boolean success, String message) {
		// The success flag only picks the status title (success or error resource); the GUI is
		// then told authentication finished with the same message.
		if (success) {
			getWebGui().setMainStatus(peigRes.get_success(), message);
		} else {
			getWebGui().setMainStatus(peigRes.get_error(), message);
		}
		getWebGui().authenticationFinished(message);
	}

	@Override
	@Deprecated
	public void guiDisplayMessage(String title, String message) {
		// Title and message are ignored; the GUI only reloads its resources.
		getWebGui().refreshResources();
	}

	@Override
	@Deprecated
	public void guiDisplayMessage(String title, String message, String code) {
		// Same as the two-argument form: the code and texts are not used.
		getWebGui().refreshResources();
	}

	@Override
	public void guiDisplayStaticMessage(String title, String message) {
		getWebGui().displayNonBlockingDialog(title, message);
	}

	@Override
	public void guiDisplaySuccess(String message) {
		getWebGui().successBlockingDialog(message);
	}

	@Override
	public void guiDisplayError(String message) {
		getWebGui().errorBlockingDialog(message);
	}

	@Override
	public void guiDisplayEmergencyWarning(String message) {
		// Emergency warnings and both setup errors below go through displayWarning with a
		// localized title; general and network errors share the same error title.
		getWebGui().displayWarning(getPeigRes().get_warning(), message, null);
	}

	@Override
	public void guiSetupDisplayGeneralError(String message) {
		getWebGui().displayWarning(getPeigRes().get_error(), message, null);
	}

	@Override
	public void guiSetupDisplayNetworkError(String message) {
		getWebGui().displayWarning(getPeigRes().get_error(), message, null);
	}

	@Override
	public int guiVerifyAction(String message, String image, String title) {
		return getWebGui().verifyDialog(message, image, title);
	}

	@Override
	public int guiVerifyDialog(String message, byte[] image) {
		return getWebGui().verifyIcon(message, image);
	}

	@Override
	public int guiVerifyAction(String message, String image, String title, String footer) {
		return getWebGui().verifyDialog(message, image, title, footer);
	}

	@Override
	public boolean guiVerifyAction(String transactionId, String transactionHash) {
		// The two-string verifyDialog reports acceptance as 1; any other value gives false.
		return getWebGui().verifyDialog(transactionId, transactionHash) == 1;
	}

	@Override
	public void guiDisplayUSP() {
		getWebGui().displayWarning(getPeigRes().get_error(), getPeigRes().get_message_usp(), null);
	}

	@Override
	protected void guiSignalReplicaUse(PeigCoreMessageCode signalCode) {
		getWebGui().guiSignalReplicaUse(signalCode);
	}

	@Override
	protected void guiSignalReplicaFinish() {
		getWebGui().guiSignalReplicaFinish();
	}

	@Override
	public int guiShowCancelReplicaDialog(String imageStory, List<byte[]> images) {
		// The waiting dialog gets this workflow so it can call back into it; the result is 1
		// whatever happens in the dialog.
		getWebGui().htmlWaitingReplicaDialog(imageStory, images, this);
		return 1;
	}

	@Override
	public void guiHideCancelReplicaDialog() {
		getWebGui().cleanup();
	}

	@Override
	public void guiPrepareConfirmation(String message, byte[] image) {
		getWebGui().displayIconConfirmationNonBlocking(message, image);
	}
	
	@Override
	public void guiPrepareConfirmation(String title, String message) {
		// The GUI method takes the message first and the title second, the reverse of this
		// method's parameters.
		getWebGui().displayIconBlockingDialog(message, title);
	}

	@Override
	public void guiHideConfirmation() {
		getWebGui().hideDialog();
	}

	@Override
	public List<byte[]> guiGetReplicaStory(int firstStep, int steps, byte[][] icons) {
		return getWebGui().getReplicaStory(firstStep, steps, icons);
	}

	@Override
	public PeigLocalFactorExchange guiLocalFactorSelector(String serverAppId, String local, String server,
			List<PeigLocalFactorBaseRecord> records) {
		return getWebGui().invokeLocalFactorSelector(serverAppId, local, server, records);
	}

	@Override
	public PeigLocalFactorExchange guiLocalFactorTechnologySelector(String serverAppId, String local, String server,
			List<LocalFactorTechnology> localFactorTechnologyList) {
		return getWebGui().invokeLocalFactorTechnologySelector(serverAppId, local, server, localFactorTechnologyList);
	}

	@Override
	public void showGenericMessage(String message) {
		getWebGui().displayBlockingHtmlDialog(message);
	}

	@Override
	public void displayOffLineAuthData(PeigCoreOffLineLoginData offLineLoginData) {
		// A null record shows nothing.
		if (offLineLoginData == null) {
			return;
		}
		
		// Starts in login-word mode, so the first pass shows the login word when one exists.
		boolean isLoginWordMode = true;
		
		PeigUserWorkflow.PeigCoreOffLineData coreOfflineLoginData = preparePeigCoreOfflineLoginData(offLineLoginData);

		/**
		 * Display OTP Data using Flipping
		 */
		int flashConfirm;
		do {
			String hash = coreOfflineLoginData.getLoginWord();
			
			// Builds the number text: user number "42" and pass number "7" give "42\n7"; only the
			// pass number gives "7".
			String userNumber = "";
			if (coreOfflineLoginData.getUserNumber() != null) {
				userNumber = userNumber + coreOfflineLoginData.getUserNumber();
			}
			
			if (userNumber.length() > 0) {
				userNumber = userNumber + "\n";
			}
			
			if (coreOfflineLoginData.getPassNumber() != null) {
				userNumber = userNumber + coreOfflineLoginData.getPassNumber();
			}

			// An empty result becomes null so the checks below treat it as absent.
			if (userNumber.length() == 0) {
				userNumber = null;
			}
			
			String data = null;
			// In number mode the numbers are shown; otherwise the login word, falling back to the
			// numbers, then to an empty string.
			if (!isLoginWordMode && userNumber != null) {
				data = userNumber;
			} else if (hash != null) {
				data = hash;
			} else if (userNumber != null) {
				data = userNumber;
			} else {
				data = "";
			}
			
			String title = "Offline";
			// Only when both values exist does the dialog offer OK and Mode buttons; pressing Mode
			// returns something other than 1, the mode flips and the loop shows the other value.
			// With one value a warning is shown and the loop ends after one pass.
			if ((hash != null) && (userNumber != null)) {
				flashConfirm = getWebGui().verifyDialog(data, title, getPeigRes().get_ok(), getPeigRes().get_mode());
			} else {
				getWebGui().displayWarning(data, title, null);
				flashConfirm = 1;
			}

			isLoginWordMode = !isLoginWordMode;
		} while (flashConfirm != 1);

	}

	@Override
	public boolean confirmGenericOffLineTransaction(char[] password, String mode,
			String offlineHash) {
		// Without a GUI nothing can be confirmed, so the transaction is refused; the password is
		// not used.
		if (getWebGui() == null) {
			return false;
		}
		
		// The offline hash is formatted with mode inserted into it, and the user accepts only by a
		// dialog result of 1.
		String warning = CoreUtils.messageFormatString(offlineHash, mode);
		
		int result = getWebGui().verifyDialog(warning, "");
		return (1 == result);
	}

	@Override
	public void displayLocalLoginMessage(String login, String localPassword) {
		String message = getPeigRes().get_otp_label_login() + " " + login + "\n"
				+ getPeigRes().get_otp_label_password() + " " + localPassword;
		getWebGui().displayWarning(message, getPeigRes().get_otp_login(), null);
	}

	@Override
	public char[] confirmGenericTransactionWithSelection(char[] cachedPassword, String mode,
			List<PeigCoreAimIdRecord> aimIdRecords) {
		return getWebGui().confirmGenericTransactionWithSelection(cachedPassword, mode, aimIdRecords);
	}

	@Override
	public void guiSetupDisplay(String localFactorUrl, PeigProcessStatus protocolStatus, String serverUrl,
			String qrCodeUrl, String replicaCode, int replicaProgress, String deviceSerialNumber) {
		getWebGui().setupDisplay(localFactorUrl, protocolStatus, serverUrl, qrCodeUrl, replicaCode, replicaProgress,
				deviceSerialNumber);
	}

	@Override
	public void guiDisplayQRCode(String qrCodeUrl, String imageStory, Runnable callback) {
		// imageStory is not passed on; the callback goes to the GUI with the QR code URL.
		getWebGui().displayQRCode(qrCodeUrl, callback);
	}

	@Override
	public void guiHideQRCode() {
		getWebGui().hideQRCode();
	}

	/**
	 * Intentionally empty: the provider is not stored in this environment.
	 */
	@Override
	protected void guiStoreProvider(ProviderVO providerVO, byte[] byteProviderIcon) {
	}

	@Override
	public PeigCorePeigId getPeigId() {
		// A new, default PeigCorePeigId on each call rather than a stored one.
		return new PeigCorePeigId();
	}

	@Override
	public List<LocalFactorTechnology> getAvailableComfortFactorTechnology(int index) {
		return new ArrayList<>();
	}

	@Override
	public void displayLockedLF(PeigLocalFactorTimeLock peigLocalFactorTimeLock) {
		getWebGui().displayLockedLf(peigLocalFactorTimeLock);
	}

	@Override
	public boolean confirmGenericTransaction(char[] cachedPassword, String mode) {
		// Only the mode text is shown; the cached password is not used.
		return getWebGui().verifyHtmlDialog(mode) == 1;
	}

	@Override
	public byte[] getHwIdentification(int hwSecret) {
		// hwSecret is not used: the result is the SHA-1 digest of the disc's token identification,
		// or null if reading or hashing throws, after logging the exception.
		byte[] byteSoftTokenId = null;
		try {
			byteSoftTokenId = PeigCryptoServices.doDigest(peigDisc.getTokenIdentification(), "SHA-1");
		} catch (Exception ex) {
			Log.e("PeigUserWorkflow", ex);
		}

		Log.d("PeigUserWorkflow", "Gained HW Id:" + StringUtils.bytesToHex(byteSoftTokenId));

		return byteSoftTokenId;
	}

	@Override
	protected void guiCancelReplicaUse() {
		getWebGui().guiCancelReplicaUse();
	}

	/**
	 * Hashes with the Bluetooth helper hash method of a new default security profile and
	 * Base64-encodes the digest; any exception leaves the result null.
	 */
	public static String doBase64Digest(byte[] bytesToDigest) {
		String base64Digest = null;
		PeigLocalSecurityProfile peigLocalSecurityProfile = new PeigLocalSecurityProfile();
		try {
			byte[] digestedBytes = PeigCoreMath.getHash(bytesToDigest,
					peigLocalSecurityProfile.getLocalFactorBluetoothHelperHashMethod());
			base64Digest = Base64.encode(digestedBytes);
		} catch (Exception e) {
		}
		return base64Digest;
	}

	@Override
	public void updateBrowserControl(char[] tokenPassword, String qrCodeUrl, String spid, String serverConfigRebuild,
			int actionCode) {
		// spid and actionCode are not forwarded to the GUI.
		webGui.updateBrowserControl(tokenPassword, qrCodeUrl, serverConfigRebuild);
	}

	@Override
	public void enforceHomeAim(char[] cachedPassword, String spid, int actionCode) {
		// actionCode is dropped; only the password and spid reach the GUI.
		webGui.enforceHomeAim(cachedPassword, spid);
	}

	@Override
	public void wipe() {
		webGui.wipe();
	}

	@Override
	public PeigReturnCode sendSms(String replicaCode, String toPhone, int type) {
		// SMS sending is not done here; the same return code comes back for every input.
		return PeigReturnCode.AIM_RC_STN;
	}

	@Override
	public String getPushToken() {
		return null;
	}

	@Override
	public int getDefaultSecurity() {
		return 0;
	}

	@Override
	public boolean isBtDeviceVisible(int deviceIndex) {
		return false;
	}

	@Override
	public PeigTechnology getPeigTechnology() {
		return null;
	}

	@Override
	@Deprecated
	public byte[] getWarningIcon() {
		return null;
	}
}
