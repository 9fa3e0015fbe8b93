/*
 * Reply counterpart of ApiRequest, with the same Parcel layout: the data slot first, then the
 * exception slot. ApiResponseAsyncTask and SelfInvokeReceiver put instances in a Bundle under
 * api_response, and MessengerHandler reads them back out of received messages.
 */
package com.dralenia.peig.ui.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * API response
 *
 */
public final class ApiResponse implements Parcelable {

    private Object mData = null;
    private APIRemoteException mException = null;

    public ApiResponse() {
        super();
    }

    public ApiResponse(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null is still written, so readFromParcel can always read two entries in a fixed order.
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
        // The order mirrors writeToParcel; swapping it would put the payload where the
        // APIRemoteException cast expects the error.
        mException = (APIRemoteException) in.readSerializable();
    }

    public static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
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
     * Only Serializable values are accepted, so writeToParcel's cast cannot fail.
     */
    public void setData(Serializable data) {
        this.mData = data;
    }

    public APIRemoteException getException() {
        return mException;
    }

    public void setException(APIRemoteException exception) {
        this.mException = exception;
    }

}
