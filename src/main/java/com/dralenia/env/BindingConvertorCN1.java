/*
 * Converts values between the communication layer and application types, mostly by passing them
 * through unchanged. doPpVersion, doPpEnX, doPpUrl and doPpSignedItem reject inputs longer than
 * 10000 with an UnsupportedOperationException. The R3 methods wrap values into PubKeyType or
 * ADUCIDrequest. Status strings are mapped to PeigReturnCode.
 */
package com.dralenia.env;

import com.dralenia.binding.BindingConvertor_interface;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ErrorEnvType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.io.IOException;

/**
 *
 * <p> converters from/to communication and application space </P>
 * 
 */
public class BindingConvertorCN1 implements BindingConvertor_interface {
    
    /**
     * Null passes through as null; a string of 10000 characters is accepted, and one of 10001
     * throws.
     */
    @Override
    public String doPpVersion (String value) {
        String ret=null;
        if (value == null) {
            ret = null;
        } else if (value.length() > 10000) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * Looks the version up by index, so a value outside the PEIG_BINDING_VERSION array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public String doR3BindingIntefaceVersion(int version) {
        return PeigCoreConstants.PEIG_BINDING_VERSION[version];
    }

    @Override
    public String doR3Version(String value) {
        String ret=null;
        if (value == null) {
            ret = null;
        } else {
            ret = value;
        }
        return ret;
    }

    @Override
    public String doR3Status(String value) {
        String ret=null;
        if (value == null) {
            ret = null;
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * A null value throws NullPointerException, since getValue is called on it directly.
     */
    @Override
    public String doR3PeigInputType(PeigInputType value) {
        return value.getValue();
    }

    /**
     * Returns the caller's own array rather than a copy, and the 10000 limit counts bytes.
     */
    @Override
    public byte[] doPpEnX(byte[] value) throws IOException{
        byte[] ret = null;
        if (value == null) {
            ret = null;
        } else if (value.length > 10000) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * Wraps the bytes as the key value of a new PubKeyType; null input yields null, not an empty
     * key object.
     */
    @Override
    public PubKeyType doR3PubKey(byte[] value) {
        PubKeyType ret = null;
        if (value == null) {
            ret = null;
        } else {
            ret = new PubKeyType();
            ret.setKeyValue(value);
        }
        return ret;
    }

    /**
     * A missing status maps to PEIG_RC_UNKNOWN, but a present string for which create returns
     * PEIG_RC_UNKNOWN throws, so an absent status and an unsupported one are kept apart.
     */
    @Override
    public PeigReturnCode doPpStatusSP(String value) {
        PeigReturnCode ret = null;
        if (value == null) {
            ret = PeigReturnCode.PEIG_RC_UNKNOWN;
        } else {
            ret = PeigReturnCode.create(value);
            if (ret == PeigReturnCode.PEIG_RC_UNKNOWN) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        return ret;
    }

    @Override
    public String doR3Name(String value) {
        String ret = null;
        if (value == null) {
            ret = null;
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * Copies the string into a new char array once it passes the 10000-character check.
     */
    @Override
    public char[] doPpUrl(String value) {
        char[] ret = null;
        if (value == null) {
            ret = null;
        } else if (value.length() > 10000) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            ret = value.toCharArray();
        }
        return ret;
    }

    /**
     * Returned as the same reference with no length check, unlike the Pp byte methods.
     */
    @Override
    public byte[] doR3AuthId(byte[] value) {
        return value;
    }

    @Override
    public byte[] doPpSignedItem(byte[] value) throws IOException {
        byte[] ret = null;
        if (value == null) {
            ret = null;
        } else if (value.length > 10000) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * Builds a request that carries only an error envelope, whose status is the return code's
     * value; a null code throws NullPointerException.
     */
    @Override
    public ADUCIDrequest doR3ErrorMessage(PeigReturnCode returnCode) {
        ADUCIDrequest result = new ADUCIDrequest();
        ErrorEnvType tmp = new ErrorEnvType();
        tmp.setStatus(returnCode.getValue());
        result.setErrorMessage(tmp);
        return result;
    }
}
