/*
 * Defines the contract a platform layer implements to give the core entropy, stored local factor
 * backups, messages and confirmation dialogs, factor capture, device identification and process
 * execution. The class has no fields and no method bodies; every member is abstract, so a concrete
 * subclass must supply every operation. Data flows in both directions: the core passes PINs, sp
 * values and messages in, and gets back return codes, booleans, factor exchange records and lists
 * from the platform.
 */
package com.dralenia.env;

import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.PeigCoreExtObjectProfile;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreLocalCheckResult;
import com.dralenia.peig_core.PeigCoreOffLineLoginData;
import com.dralenia.peig_core.PeigCorePeigId;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBackupData;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;

import java.io.IOException;
import java.util.List;

public abstract class PeigCoreIOEnv {
	/**
	 * Add seed to native PRNG
	 */
	public abstract void addEntropySeed(byte[] seed);

	/**
	 * Add seed to native PRNG
	 */
	public abstract void addEntropySeed(long seed);

	/**
	 * Send SMS 
	 */
	public abstract PeigReturnCode sendSms(String mobileNumber, String smsText, int sendMethod);

	/**
	 * Get new entropy seed.
	 * 
	 * @return array with seed
	 */
	public abstract byte[] getEntropySeed();

	/**
	 * Read and return stored Local Factors
	 * 
	 * @param lfClassId
	 *            Local Factor class
	 * @return backup data of the specified LF class
	 */
	public abstract PeigLocalFactorBackupData getLocalFactorBackupData(String lfClassId);

	/**
	 * Store Local Factors
	 * 
	 * @param backupData data to store
	 * @return true if success, false in case of failure
	 */
	public abstract boolean setLocalFactorBackupData(PeigLocalFactorBackupData backupData);

	public abstract List<byte[]> getFamiliarizationStory(int storyId, int numOfImages, byte[][] images);

	/**
	 * Although deprecated, this method is still abstract, so every subclass must still provide a
	 * body for it.
	 */
	@Deprecated
	public abstract byte[] createFamiliarizationStory(int storyId, int storyLength, byte[][] familiarizationImages);
	
	public abstract void displayLocalLoginMessage(String title, String message);
	
	/**
	 * Takes the PIN as a char array, which the caller can overwrite after the call, unlike a
	 * String.
	 */
	public abstract int verifyAction(AOType type, PeigObjectMethod method, char[] pin, int timeout);
	
	public abstract void updateBrowserControl(char[] sp, String action, String title, String text, int timeout);
	
	public abstract int getCurrentUserProfile(char[] pin);
	
	/**
	 * Takes sp as a byte array and both PINs as char arrays; changeDisplaySP has the same
	 * parameter list.
	 */
	public abstract void newDisplaySP(byte[] sp, char[] message, char[] oldPin, char[] newPin, int profile);
	
	public abstract void changeDisplaySP(byte[] sp, char[] message, char[] oldPin, char[] newPin, int profile);
	
	/**
	 * Unlike newDisplaySP and changeDisplaySP, this takes sp as a char array rather than a byte
	 * array.
	 */
	public abstract void deleteDisplaySP(char[] sp, int profile);

	public abstract void showDisplay(char[] oldPin, String confirmMessage, int profile);
	
	public abstract boolean confirmGenericTransaction(char[] sp, String transaction);

	public abstract char[] confirmGenericTransactionWithSelection(char[] sp, String transaction,
			List<PeigCoreAimIdRecord> appList);

	public abstract void finishAuthnectication(PeigCoreMessageCode messageCode, boolean offline,
			char[] userSp, String messageHtml, int profile);
	
	public abstract PeigCorePeigId getPeigId();
	
	public abstract PeigCoreSecurityProfile getSecurityParameters(APTypeName securityProfileCode, int lfCnt);

	public abstract PeigCoreExtObjectProfile getExtObjectParameters(EOPTypeName extObjectProfileCode, int lfCnt);

	public abstract void enforceHomeAim(char[] sp, String message, int profile);

	public abstract boolean confirmGenericOffLineTransaction(char[] sp, String transaction,
			String securityDescription);

	public abstract boolean localFactorDeleted(String name);

	public abstract String getPushToken();

	public abstract PeigLocalFactorExchange getPersonalFactor(PeigLocalFactorBaseRecord msg, int lfCnt);

	public abstract PeigLocalFactorExchange getNewPersonalFactor(PeigLocalSecurityProfile profile, int lfCnt);

	public abstract PeigLocalFactorExchange getComfortFactor(PeigLocalFactorBaseRecord personalFactor,
			PeigLocalFactorBaseRecord comfortFactor, int lfCnt);

	public abstract void setRecallConfirmReplica(boolean b);

	/**
	 * Receives the replica entries as a list of byte arrays, together with a separate int length.
	 */
	public abstract boolean confirmReplica(PeigCoreMessageCode messageCode, byte[] sp, int length,
			List<byte[]> replica);

	public abstract void displayOffLineAuthData(PeigCoreOffLineLoginData authData);

	public abstract void startDisplayActivity(String text);

	public abstract void displayLfCommunicationProblem(List<String> info);

	public abstract boolean displayLfDeleteConfirmation(String details);

	public abstract boolean displayLfMergeConfirmation(String info, String dest, int lfLocked);

	public abstract void startLocalCommunication(PeigCoreInput profileLF);

	public abstract void displayUidWait();

	public abstract void finishLocalCommunication();

	public abstract boolean isPeigOnLine();

	public abstract byte[] getHwIdentification(int type);

	/**
	 * Declares IOException, so callers must handle a failure to start the command; the result is a
	 * java.lang.Process.
	 */
	public abstract Process exec(String[] command)  throws IOException;

	public abstract void showGenericMessage(String string);

	public abstract List<LocalFactorTechnology> getAvailableComfortFactorTechnology(int personalFactorHint);

	/**
	 * Takes a list of technologies, which getAvailableComfortFactorTechnology can supply, together
	 * with a profile and the lfCnt count.
	 */
	public abstract PeigLocalFactorExchange getNewComfortFactor(List<LocalFactorTechnology> technology,
			PeigLocalSecurityProfile profile, int lfCnt);

	public abstract void displayLfMissingReplica(List<String> replica);

	public abstract List<PeigCoreLocalCheckResult> doLocalCheck();

	public abstract void displayLockedLF(PeigLocalFactorTimeLock timeLock);

	public abstract void displayEmergencyWarning(PeigCoreMessageCode messageCode);

	/**
	 * Shares the int lfCnt parameter with the security profile and factor methods above.
	 */
	public abstract boolean isBtDeviceVisible(int lfCnt);
}
