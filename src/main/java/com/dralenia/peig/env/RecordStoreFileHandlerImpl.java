package com.dralenia.peig.env;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Record store files kept as the app's private files (Context.getFilesDir()).
 */
public class RecordStoreFileHandlerImpl extends RecordStoreFileHandler {

	private final Context context;

	public RecordStoreFileHandlerImpl(Context context) {
		this.context = context;
	}

	@Override
	protected void setFile() {
		f = new File(context.getFilesDir(), name);
	}

	@Override
	protected void deleteFile(String name) {
		context.deleteFile(name);
	}

	@Override
	protected FileInputStream openFileInput(String name) throws FileNotFoundException {
		return context.openFileInput(name);
	}

	@Override
	protected FileOutputStream openFileOutput(String name) throws FileNotFoundException {
		return context.openFileOutput(name, Context.MODE_PRIVATE);
	}
}
