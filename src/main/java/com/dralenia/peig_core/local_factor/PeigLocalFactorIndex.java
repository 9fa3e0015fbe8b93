/*
 * Holds the setup data for one authentication vector: its type, method attribute, its position in
 * the local factor list and in the provider record list, and a status. Getters are public, but
 * apart from the method attribute only code in this package can set values, so callers outside it
 * see results filled by the package. Integer.MIN_VALUE marks an unset index and the unknown
 * constants mark unset enums.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;

/**
 * General Authentication Vector(Local Factor) setup data
 */
public class PeigLocalFactorIndex {
    private AuthVectorType authVectorItem = AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
    private PeigObjectParameter localFactorMethodAttribute = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Integer.MIN_VALUE means no position has been set; any code indexing a list with it must
     * check for this value first.
     */
    private int localFactorIndex = Integer.MIN_VALUE;
    private int providerIndex = Integer.MIN_VALUE;
    /**
     * Stays PEIG_RC_UNKNOWN until setStatus is called from within the package.
     */
    private PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;

    /**
     * Vector type
     */
    public AuthVectorType getAuthVectorItem() {
        return authVectorItem;
    }

    /**
     * Vector setter
     */
    void setAuthVectorItem(AuthVectorType authVectorItem) {
        this.authVectorItem = authVectorItem;
    }

    /**
     * Index in the LocalFactor database
     */
    public int getLocalFactorIndex() {
        return localFactorIndex;
    }

    /**
     * Index setter
     */
    void setLocalFactorIndex(int localFactorIndex) {
        this.localFactorIndex = localFactorIndex;
    }

    /**
     * Local factor method attribute
     */
    public PeigObjectParameter getLocalFactorMethodAttribute() {
        return localFactorMethodAttribute;
    }

    /**
     * Attribute setter
     */
    public void setLocalFactorMethodAttribute(PeigObjectParameter localFactorMethodAttribute) {
        this.localFactorMethodAttribute = localFactorMethodAttribute;
    }

    /**
     * Index in the Provider Record
     */
    int getProviderIndex() {
        return providerIndex;
    }

    /**
     * Index setter
     */
    void setProviderIndex(int providerIndex) {
        this.providerIndex = providerIndex;
    }

    /**
     * Status
     */
    public PeigReturnCode getStatus() {
        return status;
    }

    /**
     * Status setter
     */
    void setStatus(PeigReturnCode status) {
        this.status = status;
    }
}
