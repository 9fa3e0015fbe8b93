package com.dralenia.peig.ui.common;

import androidx.fragment.app.Fragment;

/**
 * A screen fragment of the app that shows data which may change while it is away:
 * BaseHelperActivity asks the one on top to update on every resume.
 */
public abstract class PeigFragment extends Fragment {

	/**
	 * Brings the shown data up to date.
	 */
	public abstract void triggerUpdate();
}
