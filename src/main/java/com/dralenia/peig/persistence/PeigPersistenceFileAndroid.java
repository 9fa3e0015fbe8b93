package com.dralenia.peig.persistence;

import com.dralenia.peig.env.PeigStoreDiscAndroid;

/**
 * The browser's persistence on Android: its text files go through {@link PeigStoreDiscAndroid}
 * into the app's private settings.
 */
public class PeigPersistenceFileAndroid extends PeigPersistenceFile {

	public PeigPersistenceFileAndroid(PeigStoreDiscAndroid disc) {
		super(disc);
	}
}
