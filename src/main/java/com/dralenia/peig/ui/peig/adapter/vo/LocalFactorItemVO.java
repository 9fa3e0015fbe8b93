package com.dralenia.peig.ui.peig.adapter.vo;

import java.io.Serializable;

/**
 * An entry of the local factor list that ParcelableLocalFactorList carries between processes
 * (written to the parcel as a Serializable). Nothing reads or writes its fields yet.
 */
public class LocalFactorItemVO implements Serializable {

	private static final long serialVersionUID = 1L;
}
