/*
 * Keeps one short-lived local-factor secret with the time it was set, whether it is confirmed or
 * reusable, and its technology and type. setLocalFactorSecret stores a secret that
 * getTmpLocalFactor releases only after confirmLf and only within a window of timeLimit seconds
 * from the timestamp. setBiometricLocalFactor records a biometric factor with no secret that
 * counts as confirmed at once. refreshLf can slide the timestamp forward, and
 * resetLocalFactorSecret clears it.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain.LocalFactorIndex;
import com.dralenia.tools.Arrays;

public class PeigLocalFactorTemporaryBaseRecord {
	private byte[] localFactorSecret = null;
	private long localFactorTimeStamp = Long.MIN_VALUE;
	private boolean confirmed = false;
	private boolean multiUse = false;
	private LocalFactorTechnology localFactorTechnologyIndex = LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
	private LocalFactorIndex lfType = LocalFactorIndex.UNKNOWN;
	
	/**
	 * A null secret leaves every field unchanged; otherwise the input is copied, the clock
	 * restarted and confirmation cleared, so the new secret stays unreleasable until confirmLf
	 * runs.
	 */
	void setLocalFactorSecret(byte[] localFactorSecret, LocalFactorTechnology localFactorTechnologyIndex, LocalFactorIndex lfType) {
		if (localFactorSecret != null) {
			this.localFactorTimeStamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
			this.localFactorSecret = Arrays.clone(localFactorSecret);
			this.confirmed = false;
			this.localFactorTechnologyIndex = localFactorTechnologyIndex;
			this.lfType = lfType;
		}
	}
	
	/**
	 * lfType is left as it was, since getTmpLocalFactor reports COMFORT_FACTOR for biometric
	 * results anyway.
	 */
	void setBiometricLocalFactor(LocalFactorTechnology localFactorTechnologyIndex) {
		this.localFactorTimeStamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
		this.localFactorSecret = null;
		this.confirmed = true;
		this.localFactorTechnologyIndex  = localFactorTechnologyIndex;
	}
	
	/**
	 * Technology and lfType survive a reset, and the MIN_VALUE timestamp makes later window checks
	 * fail for any non-negative limit.
	 */
	public void resetLocalFactorSecret() {
		this.localFactorTimeStamp = Long.MIN_VALUE;
		this.localFactorSecret = null;
		this.confirmed = false;
		this.multiUse = false;
	}
	
	void confirmLf() {
		this.confirmed = true;
	}

	/**
	 * The check is strict here, so with timestamp 10000 and a 30 second limit a refresh at 40000
	 * ms does nothing, while getTmpLocalFactor at 40000 still releases the secret.
	 */
	void refreshLf(boolean refreshLf, int timeLimit) {
		if (refreshLf) {
			long currentMillis = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
			boolean tmpLocalFactorUsable = currentMillis < (localFactorTimeStamp + timeLimit * 1000); 
			if (tmpLocalFactorUsable) {
				localFactorTimeStamp = currentMillis;
			}
		}
	}
	
	void setMultiUse(boolean multiUse) {
		this.multiUse = multiUse;
	}
	
	boolean isMultiUse() {
		return multiUse;
	}
	
	/**
	 * Returns null when neither the confirmed window nor the multi-use rule applies; a usable
	 * record with neither a secret nor a biometric technology yields an exchange with no fields
	 * set.
	 */
	PeigLocalFactorExchange getTmpLocalFactor(int timeLimit) {
		byte[] tmpLfSecret = null;
		PeigLocalFactorExchange result = new PeigLocalFactorExchange();
		boolean tmpLocalFactorUsable = false;
		
		if(confirmed) {
			long currentMillis = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
			tmpLocalFactorUsable = currentMillis <= (localFactorTimeStamp + timeLimit * 1000);
			if (tmpLocalFactorUsable) {
				tmpLfSecret = Arrays.clone(localFactorSecret);
			}
		}
				
		if (!tmpLocalFactorUsable) {
			if (this.multiUse) {
				// With multi-use, only a comfort factor without a secret that is not Face ID or
				// fingerprint stays unusable; any other record is released even when unconfirmed
				// or past its window.
				if (this.localFactorSecret == null && lfType == LocalFactorIndex.COMFORT_FACTOR && 
					localFactorTechnologyIndex != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID &&
					localFactorTechnologyIndex != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID
				) {
					// not a biometric key and not a normal local factor key
				} else {
					// mark for multi-factor usage
					tmpLocalFactorUsable = true;
					tmpLfSecret = Arrays.clone(localFactorSecret);
				}
			}
		}
		
		if (tmpLocalFactorUsable) {
			if (tmpLfSecret != null) {
				result.setLocalFactorSecret(tmpLfSecret);
				result.setReturnCode(PeigReturnCode.PEIG_RC_OK);
				result.setLocalFactorTechnologyIndex(localFactorTechnologyIndex);
				result.setLfType(lfType);
			} else if (localFactorTechnologyIndex == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID || 
					   localFactorTechnologyIndex == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {

				result.setReturnCode(PeigReturnCode.PEIG_RC_OK);
				result.setLocalFactorTechnologyIndex(localFactorTechnologyIndex);
				result.setBioVerificationOk(true);
				result.setLfType(LocalFactorIndex.COMFORT_FACTOR);
			}
		} else {
			result = null;
		}
		
		return result;
	}

	public byte[] getLocalFactorSecret() {
		return localFactorSecret;
	}

	public long getLocalFactorTimeStamp() {
		return localFactorTimeStamp;
	}

	public LocalFactorTechnology getLocalFactorTechnologyIndex() {
		return localFactorTechnologyIndex;
	}

	public LocalFactorIndex getLfType() {
		return lfType;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}

	void setLocalFactorTechnologyIndex(LocalFactorTechnology localFactorTechnologyIndex) {
		this.localFactorTechnologyIndex = localFactorTechnologyIndex;
	}

	void setLfType(LocalFactorIndex lfType) {
		this.lfType = lfType;
	}
}
