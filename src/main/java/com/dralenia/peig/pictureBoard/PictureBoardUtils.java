/*
 * Converts between a stored picture board model and local-factor backup data, in both directions.
 * createAndStoreFrom copies each backup pair into a new model slot and stores the model.
 * createBackupData loads a model by id and wraps each slot as a pair. A failed load, or an
 * IOException while storing, is rethrown as UnsupportedOperationException.
 */
package com.dralenia.peig.pictureBoard;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBackupData;

import java.io.IOException;
import java.util.Collection;

public class PictureBoardUtils {

	private static final String TAG = PictureBoardUtils.class.getSimpleName();

	public static <I> boolean createAndStoreFrom(PeigLocalFactorBackupData backupData, final ImageProcessor<I> imProc, PeigStoreDisc peigStoreDisc) {
		Collection<PeigLocalFactorBackupData.Pair> pairs = backupData.getData();
		PictureBoardModel<I> picModel = new PictureBoardModel<I>(imProc, pairs.size(), peigStoreDisc);
		picModel.setId(backupData.getId());

		int index = 0;
		for (PeigLocalFactorBackupData.Pair pair : pairs) {
			PeigLocalFactorBackupData.Pair finalPair = pair;
			// The index rises by one per pair, so slots follow the collection's iteration order:
			// the first pair fills slot 0, the second slot 1, and so on.
			picModel.setData(finalPair.getValue(), finalPair.getHash(), index++);
		}

		Log.d(TAG, "Create picModel from backup data with id: " + picModel.getId());
		try {
			return picModel.store();
		} catch (IOException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public static <I> PeigLocalFactorBackupData createBackupData(final ImageProcessor<I> imProc, final String peigId, PeigStoreDisc peigStoreDisc) {
		PeigLocalFactorBackupData backupData = new PeigLocalFactorBackupData(peigId);

		PictureBoardModel<I> picModel = new PictureBoardModel<I>(imProc, 16, peigStoreDisc);
		if (picModel.load(peigId)) {
			for (int i = 0; i < picModel.getCount(); i++) {
				final int index = i;
				// These getters read picModel and imProc only when they are called, so each pair
				// returns the model's current contents rather than a snapshot. The per-iteration
				// final copy of i fixes each pair to its own slot.
				backupData.add(new PeigLocalFactorBackupData.Pair() {
					@Override
					public byte[] getHash() {
						return picModel.getHashAt(index);
					}

					@Override
					public byte[] getValue() {
						return imProc.getImageData(picModel.getImageAt(index));
					}
				});
			}
		} else {
			throw new UnsupportedOperationException("PictureBoardModel does not exist!");
		}

		Log.d(TAG, "Create backup data of picModel with id: " + picModel.getId());
		return backupData;
	}
}
