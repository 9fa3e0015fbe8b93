/*
 * Wraps an AlertDialog in a DialogFragment. The factory stores the dialog type, title and message
 * in fields and also in the arguments bundle. onCreateDialog reads them back from the arguments,
 * recovers the host activity if needed, and builds the dialog chosen by the type.
 */
package com.dralenia.peig.ui.peig.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dralenia.peig.ui.common.BaseHelperActivity;

import io.soltenix.app.R;

public class DialogsFragment extends DialogFragment {
	public static final int DIALOG_TYPE_MESSAGE = 1;
	private static final int DIALOG_TYPE_CONFIRM = 2;
	private static final int DIALOG_TYPE_CHOOSE = 3;
	private BaseHelperActivity activity;
	private int mDialogType;
	private String mTitle;
	private String mMessage;
	private int mTitleRes;
	private int mMessageRes;
	/**
	 * The framework recreates fragments through this public no-argument constructor, so only the
	 * arguments bundle survives recreation, not the fields.
	 */
	public DialogsFragment() {
	}
	// Dialog Message
	public static DialogsFragment createMessageDialogFragment(String mTitle, String mMessage, Activity act) {
		final DialogsFragment frag = new DialogsFragment();
		frag.mDialogType = DIALOG_TYPE_MESSAGE;
		frag.mTitle = mTitle;
		frag.mMessage = mMessage;
		// The caller's activity must be a BaseHelperActivity, or this cast throws
		// ClassCastException.
		frag.activity = (BaseHelperActivity) act;
		final Bundle args = new Bundle();
		args.putInt("dialogType", DIALOG_TYPE_MESSAGE);
		args.putString("title", mTitle);
		args.putString("message", mMessage);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		if (args != null) {
			// Each lookup defaults to the current field value, so a missing key keeps whatever the
			// factory set.
			mDialogType = args.getInt("dialogType", mDialogType);
			mTitle = args.getString("title", mTitle);
			mMessage = args.getString("message", mMessage);
		}
		// After recreation this field is null, so it is taken from the host activity, which must
		// also be a BaseHelperActivity.
		if (activity == null) {
			activity = (BaseHelperActivity) getActivity();
		}
		switch (mDialogType) {
			case DIALOG_TYPE_MESSAGE:
				// The OK button's listener does nothing; AlertDialog dismisses itself when a
				// button is clicked.
				return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setMessage(mMessage)
						.setNeutralButton(activity.getStringResource(R.string.ok), new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
			case DIALOG_TYPE_CHOOSE:

				// Title and message here come from the resource id fields, not from the strings in
				// the arguments.
				return new AlertDialog.Builder(getActivity())
						.setTitle(mTitleRes)
						.setMessage(mMessageRes)
						.setNegativeButton(activity.getStringResource(R.string.no), new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog, int whichButton) {}
										 }
						)
						.setPositiveButton(activity.getStringResource(R.string.yes), new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int whichButton) {}
										   }
						).create();
		}
		return null;
	}
}
