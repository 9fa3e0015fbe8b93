/*
 * Defines an abstract way to reach record-store files, with one static handler slot for the chosen
 * subclass. getFile stores the name in a field, then calls the setFile hook, which must set f from
 * that name. The two fields are shared, so overlapping calls on one handler can mix names.
 */
package com.dralenia.peig.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@SuppressWarnings("nls")
public abstract class RecordStoreFileHandler{
	public static RecordStoreFileHandler handler;
	
	File f;
	String name;
		
	protected abstract void setFile();
	public File getFile(String name) {
		this.name = name;
		setFile();
		return f;
	}
	
	protected abstract void deleteFile(String name);
	
	protected abstract FileInputStream openFileInput(String name) throws FileNotFoundException;
	protected abstract FileOutputStream openFileOutput(String name) throws FileNotFoundException;
}
