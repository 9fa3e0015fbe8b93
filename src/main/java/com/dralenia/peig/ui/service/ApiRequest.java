/*
 * Wraps one Serializable payload and an optional APIRemoteException in a Parcelable so both can
 * cross a Binder or Messenger boundary. writeToParcel writes the data and then the exception,
 * readFromParcel reads them back in that order, and CREATOR rebuilds an instance from a Parcel
 * through the Parcel constructor.
 */
package com.dralenia.peig.ui.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * API request
 *
 */
public final class ApiRequest implements Parcelable {

    private Object mData = null;
    private APIRemoteException mException = null;

    public ApiRequest() {
        super();
    }

    public ApiRequest(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both slots are written even when null, so the reader always finds exactly two
        // serializable entries.
        if (mData == null) {
            dest.writeSerializable(null);
        } else {
            dest.writeSerializable((Serializable) mData);
        }
        if (mException == null) {
            dest.writeSerializable(null);
        } else {
            dest.writeSerializable(mException);
        }
    }

    public void readFromParcel(Parcel in) {
        mData = in.readSerializable();
        // Must keep the write order, data first and exception second, or the cast fails.
        mException = (APIRemoteException) in.readSerializable();
    }

    public static final Parcelable.Creator<ApiRequest> CREATOR = new Parcelable.Creator<ApiRequest>() {
        public ApiRequest createFromParcel(Parcel in) {
            return new ApiRequest(in);
        }

        public ApiRequest[] newArray(int size) {
            return new ApiRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Object getData() {
        return mData;
    }

    /**
     * Taking only Serializable keeps the cast in writeToParcel valid.
     */
    public void setData(Serializable data) {
        mData = data;
    }

    public APIRemoteException getException() {
        return mException;
    }

    public void setException(APIRemoteException exception) {
        this.mException = exception;
    }

}
