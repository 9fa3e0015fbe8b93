package com.dralenia.peig;

import android.graphics.Bitmap;

import com.dralenia.env.PeigProcessStatus;
import com.dralenia.peig.persistence.ProviderVO;
import com.dralenia.peig_core.PeigCoreAimIdRecord;

import java.util.List;

/**
 * Interface to allow the workflow to communicate with the GUI.
 */
@Deprecated
public interface UICallback {

	/**
	 * Shows the error message dialog with given text.
	 * @param text Text to be displayed
	 */
	public void errorDialog(String text);

	/**
	 * Overload keyed by the requested aim id, with the display data passed as a string.
	 */
	public void setupDisplay(String dataString, PeigProcessStatus st, int requestedAimId);

    /**
     * Sets up display according to provided data.
     *
     * @param arsAlias The Aris Alias (can be null).
     * @param dataAlias The Data Alias (can be null).
     * @param st PeigProcessStatus to display correct flags, messages
     * @param imgBitmap The image bitmap (can be null).
     */
    public void setupDisplay(String arsAlias, String dataAlias
			, PeigProcessStatus st, Bitmap imgBitmap, String strTransId, String strQrCode);

    /**
     * Takes a bitmap that is already loaded, unlike the overload below, which takes an aim id for
     * the image.
     */
    public void setupDisplay(int requestedAimId, PeigProcessStatus st, Bitmap imgBitmap);

    public void setupDisplay(int requestedAimId, PeigProcessStatus st, int imageAimId);

    /**
     * Generates aimId record selection message
     * @param msg to display
     * @param btn button type
     * @param airs AIR records
     * @return confirm|reject[ selected aimId]
     */
	public char[] confirmGenericTransactionWithSelection(
			char[] msg, String btn, List<PeigCoreAimIdRecord> airs);

	/**
	 * Removes from display image info and everything displayed in a box.
	 */
	public void hideMessageDialogWithBitmap();

	/**
	 * Displays CONFIRM|DENY dialog
	 * @param msg
	 * @return
	 */
	public int verifyGenericDialog(String msg);

	/**
	 * The listener's closeWindow is the way to ask the GUI to close its window.
	 */
	public void setOnWindowChangeListener(PeigApplication.WindowChangeListener listener);

	public void showInfo(String text, String flagAlias);

	public void setUnknowProvider(ProviderVO provider);

	/**
	 * Shows provider details for offline use: provider, public key and identifier as plain
	 * strings.
	 */
	public void showInfoDialogOffline(final String prov, final String pubKey, final String identifier);

	public void showInfoDialog(String title, String Message);

	public void showWarningDialog(String msg);
}
