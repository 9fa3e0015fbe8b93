/*
 * Carries a list of LocalFactorItemVO, a list of LocalFactorTechnology values and an optional
 * APIRemoteException through a Parcel. writeToParcel writes the two lists and then the exception,
 * and readFromParcel reads them back in that order, adding elements to the lists the instance
 * already holds. Both lists start empty rather than null.
 */
package com.dralenia.peig.ui.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralenia.peig.ui.peig.adapter.vo.LocalFactorItemVO;
import com.dralenia.peig_core.enums.LocalFactorTechnology;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable local factor list
 *
 */
public final class ParcelableLocalFactorList implements Parcelable {

    /**
     * Created here because readList adds elements to an existing list and does not make one.
     */
    private List<LocalFactorItemVO> mData = new ArrayList<LocalFactorItemVO>();
    private List<LocalFactorTechnology> mTechnology = new ArrayList<LocalFactorTechnology>();
    private APIRemoteException mException = null;

    public ParcelableLocalFactorList() {
        super();
    }

    public ParcelableLocalFactorList(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element by its runtime type, so the elements must be of a kind
        // Parcel can write, such as Parcelable or Serializable.
        dest.writeList(mData);
        dest.writeList(mTechnology);

        if (mException == null) {
            dest.writeSerializable(null);
        } else {
            dest.writeSerializable(mException);
        }
    }

    public void readFromParcel(Parcel in) {
        // The class loaders let Parcel rebuild the element types; the read order must match
        // writeToParcel.
        in.readList(mData, LocalFactorItemVO.class.getClassLoader());
        in.readList(mTechnology, LocalFactorTechnology.class.getClassLoader());
        mException = (APIRemoteException) in.readSerializable();
    }

    public static final Parcelable.Creator<ParcelableLocalFactorList> CREATOR = new Parcelable.Creator<ParcelableLocalFactorList>() {
        public ParcelableLocalFactorList createFromParcel(Parcel in) {
            return new ParcelableLocalFactorList(in);
        }

        public ParcelableLocalFactorList[] newArray(int size) {
            return new ParcelableLocalFactorList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public List<LocalFactorItemVO> getData() {
        return mData;
    }

    /**
     * Keeps the caller's list reference; it does not copy it.
     */
    public void setData(List<LocalFactorItemVO> data) {
        mData = data;
    }

    public List<LocalFactorTechnology> getTechnology() {
        return mTechnology;
    }

    public void setTechnology(List<LocalFactorTechnology> list) {
        mTechnology = list;
    }

    public APIRemoteException getException() {
        return mException;
    }

    public void setException(APIRemoteException exception) {
        mException = exception;
    }

}
