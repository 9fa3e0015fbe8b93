/*
 * Holds the request data handed to the PEIG core: identifiers and keys as byte arrays, the aim
 * URL, version, GUI control, local index, offline parameter, local parameters and TLS binding
 * certificates. Byte fields can be set directly or from strings through Base64.decode, and authId
 * and bindingId can be read back as text through Base64.encode. Every string setter turns the
 * decoder's IOException into the project's UnsupportedOperationException with the same generic
 * message, so callers get no decode detail. The class only stores values: it does no validation,
 * and its getters return the stored references.
 */
package com.dralenia.peig_core;

import com.dralenia.iface.LocalParameterType;
import com.dralenia.util.encoding.Base64;

import java.io.IOException;
import java.util.List;

public class PeigCoreInput {

    /**
     * Raw bytes; getAuthIdAsString and setAuthId(String) convert to and from the Base64 text form.
     */
    private byte[] authId;
    private String aimUrl;
    private String version;
    private byte[] bindingId;
    private byte[] bindingKey;
    private String guiControl;
    private String localIndex;
    private LocalParameterType[] localParameters;
    private String offLineParameter;

    @Deprecated
    private byte[] tlsBindingCert;
    /**
     * Starts as an empty ArrayList, so getTlsBindingCerts returns a list until setTlsBindingCerts
     * replaces it. It is independent of the deprecated single tlsBindingCert, and neither field's
     * setter touches the other.
     */
    private java.util.List<byte[]> tlsBindingCerts = new java.util.ArrayList<>();

    public byte[] getAuthId() {
        return authId;
    }

    public String getAuthIdAsString(){
        return Base64.encode(authId);
    }

    public void setAuthId(byte[] authId) {
        this.authId = authId;
    }

    /**
     * Decodes the Base64 text into authId. Assignment happens only after decode returns, so on an
     * IOException the field keeps its old value and UnsupportedOperationException is thrown.
     */
    public void setAuthId(String authId) {
        try {
            this.authId = Base64.decode(authId);
        } catch (IOException ex) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    public String getAimUrl() {
        return aimUrl;
    }

    public void setAimUrl(String aimUrl) {
        this.aimUrl = aimUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getBindingId() {
        return bindingId;
    }

    public void setBindingId(byte[] bindingId) {
        this.bindingId = bindingId;
    }

    public void setBindingId(String bindingId) {
        try {
            this.bindingId = Base64.decode(bindingId);
        } catch (IOException ex) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    public byte[] getBindingKey() {
        return bindingKey;
    }

    public String getBindingIdAsString(){
        return Base64.encode(bindingId);
    }

    public void setBindingKey(byte[] bindingKey) {
        this.bindingKey = bindingKey;
    }

    /**
     * Named setBindingKeyString rather than overloading setBindingKey. A decode failure is handled
     * as in setAuthId(String).
     */
    public void setBindingKeyString(String key) {
        try {
            this.bindingKey = Base64.decode(key);
        } catch (IOException ex) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    public String getGuiControl() {
        return guiControl;
    }

    public void setGuiControl(String guiControl) {
        this.guiControl = guiControl;
    }

    public String getLocalIndex() {
        return localIndex;
    }

    public void setLocalIndex(String localIndex) {
        this.localIndex = localIndex;
    }

    public void setLocalParameters(LocalParameterType[] localParameters) {
        this.localParameters = localParameters;
    }

    /**
     * Appends by building an array one slot longer. For example, with two parameters lenNew is 3,
     * slots 0 and 1 are copied and the new parameter goes into slot 2. A null starting array
     * becomes a one-element array. A null argument is stored as a null element. Any exception
     * while copying is rethrown as UnsupportedOperationException.
     */
    public void addLocalParameters(LocalParameterType localParameter) {
        LocalParameterType[] newLocalParameters;

        if (this.localParameters == null) {
            this.localParameters = new LocalParameterType[1];
            this.localParameters[0] = localParameter;
        } else {
            try{
                int lenNew = this.localParameters.length + 1;
                newLocalParameters = new LocalParameterType[lenNew];
                for (int i = 0; i < lenNew - 1; i++){
                    newLocalParameters[i] = this.localParameters[i];
                }
                newLocalParameters[this.localParameters.length] = localParameter;
                this.localParameters = newLocalParameters;
             } catch (Exception e) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    public LocalParameterType[] getLocalParameters() {
        return localParameters;
    }

    public String getOffLineParameter() {
        return offLineParameter;
    }

    public void setOffLineParameter(String offLineParameter) {
        this.offLineParameter = offLineParameter;
    }

    @Deprecated
    public byte[] getTlsBindingCert() {
        return tlsBindingCert;
    }

    @Deprecated
    public void setTlsBindingCert(byte[] tlsBindingCert) {
        this.tlsBindingCert = tlsBindingCert;
    }

    @Deprecated
    public void setTlsBindingCertString(String tlsBindingCert) {
        try {
            this.tlsBindingCert = Base64.decode(tlsBindingCert);
        } catch (IOException ex) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Returns the live list, so a caller that adds to it changes this input's state.
     */
    public List<byte[]> getTlsBindingCerts() {
        return tlsBindingCerts;
    }

    public void setTlsBindingCerts(List<byte[]> tlsBindingCerts) {
        this.tlsBindingCerts = tlsBindingCerts;
    }
}
