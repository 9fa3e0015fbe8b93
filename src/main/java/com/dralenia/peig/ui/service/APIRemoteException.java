/*
 * Puts an error message, and optionally its causing exception, into a RemoteException that is also
 * Serializable, so ApiRequest, ApiResponse and ParcelableLocalFactorList can write it into a
 * Parcel with writeSerializable.
 */
package com.dralenia.peig.ui.service;

import android.os.RemoteException;

import java.io.Serializable;

/**
 * API remote exception
 * 
 */
public class APIRemoteException extends RemoteException implements Serializable {

    /**
     * A fixed id lets an instance written on one side of the Parcel be read back on the other
     * without a class-version mismatch.
     */
    private static final long serialVersionUID = -3055071451873707795L;

    private String mMessage;

    private Exception mException;

    public APIRemoteException() {
    }

    public APIRemoteException(Exception exception) {
        super();
        mException = exception;
        // With a null exception the message stays null.
        if (mException != null) {
            mMessage = mException.getMessage();
        }
    }

    public APIRemoteException(String message) {
        super();
        mMessage = message;
    }

    @Override
    public String getMessage() {
        // Returns the stored message, because super() is called without one.
        return mMessage;
    }

    public Exception getException() {
        return mException;
    }
}
