/*
 * Carries one local factor request or result across the package boundary: callers outside the
 * package fill it through the public setters, and the package reads several values through
 * package-private getters such as the id, internal id and the new and biometric flags. Return
 * code, technology and factor type start as their unknown constants and the strings and secret
 * start as null, so a field that is never set stays at that value. The secret setter passes its
 * input through Arrays.clone, while the getter hands back the stored array.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

public class PeigLocalFactorExchange {
    private String lfId;
    private PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
    private LocalFactorTechnology localFactorTechnologyIndex = LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
    private String lfDisplayName = null;
    private String lfInternalId = null;
    private byte[] localFactorSecret = null;
    private boolean isNew = false;
    private boolean isBioVerificationOk = false;
    private PeigLocalFactorMain.LocalFactorIndex lfType = PeigLocalFactorMain.LocalFactorIndex.UNKNOWN;


    public void setLfId(String lfId) {
        this.lfId = lfId;
    }

    String getLfId() {
        return lfId;
    }

    public void setReturnCode(PeigReturnCode code) {
        returnCode = code;
    }

    public PeigReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLfDisplayName() {
        return lfDisplayName;
    }

    public void setLfDisplayName(String lfDisplayName) {
        this.lfDisplayName = lfDisplayName;
    }

    public void setLocalFactorTechnologyIndex(LocalFactorTechnology index) {
        localFactorTechnologyIndex = index;
    }

    public LocalFactorTechnology getLocalFactorTechnologyIndex() {
        return localFactorTechnologyIndex;
    }

    public void setLocalFactorSecret(byte[] secret) {
        localFactorSecret = Arrays.clone(secret);
    }

    public byte[] getLocalFactorSecret() {
        return localFactorSecret;
    }

    /**
     * Only code in this package can read the flag back, through getIsNew.
     */
    public void setIsNew(boolean code) {
        isNew = code;
    }

    boolean getIsNew() {
        return isNew;
    }

    public void setBioVerificationOk(boolean state) {
        isBioVerificationOk = state;
    }

    boolean isBioVerificationOk() {
        return isBioVerificationOk;
    }

    String getLfInternalId() {
        return lfInternalId;
    }

    /**
     * The parameter is named lfHash but fills lfInternalId, the same value
     * PeigLocalFactorBaseRecord keeps under that name.
     */
    public void setLfInternalId(String lfHash) {
        this.lfInternalId = lfHash;
    }

    public PeigLocalFactorMain.LocalFactorIndex getLfType() {
        return lfType;
    }


    /**
     * Replaces the UNKNOWN default that is returned when no type was set.
     */
    public void setLfType(PeigLocalFactorMain.LocalFactorIndex lfType) {
        this.lfType = lfType;
    }
}
