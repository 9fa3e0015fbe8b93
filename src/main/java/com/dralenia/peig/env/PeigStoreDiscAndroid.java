/*
 * Stores PEIG data on Android in two ways. Text reads, text writes and existence checks go through
 * IdentityPreferences, keyed by path. Binary reads and writes use real files. writeSync replaces a
 * file by writing to a ".tmpn" sibling, checking it by reading it back, moving any old file aside
 * to ".tmpo", and renaming the new file into place, so a failure leaves the old content
 * recoverable. deleteFile touches nothing and reports success.
 */
package com.dralenia.peig.env;

import android.content.Context;

import com.dralenia.common.log.ExceptionListener;
import com.dralenia.env.PEIG_buildParams;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.peig.utils.IdentityPreferences;
import com.dralenia.tools.Arrays;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@SuppressWarnings("nls")
public class PeigStoreDiscAndroid extends PeigStoreDisc {

	private Context mContext;
	
	public PeigStoreDiscAndroid(Context context, PEIG_buildParams buildParams) {
		super(buildParams);
		mContext = context;
	}

	@Override
	public String readTxtFile(String path) {
		//in Android there no full FS access
		return IdentityPreferences.readFromSettings(mContext, path, null);
	}

	/**
	 * Sizes the buffer from available(), which for a local file is its remaining length, and fills
	 * it with one read. Any exception yields null.
	 */
	@Override
	public byte[] readFile(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);   
			try {
			byte[] res = new byte[fis.available()];  
			fis.read(res);
			return res;   
			} finally {
			fis.close();
			}
		} catch (Exception e) { 
			return null;
		}
	}

	/**
	 * Returns 1 on success, -1 when the read-back differs or the file cannot be replaced, and -9 on an I/O error.
	 */
	@Override
	public synchronized int writeFile(String path, byte[] data) {
		boolean result;
		try {
			result = writeSync(path, data);
		} catch (IOException e) {
			// The IOException is reported as a generic unsupported-feature exception and mapped to
			// -9.
			ExceptionListener.catchGeneralException(new UnsupportedOperationException("PEIG Core - unsupported feature "));
			return -9;
		}
		if (!result){
			return -1;
		}
		return 1;
	}

	/**
	 * Synchronized on the instance, so writes through one store never interleave. The file at path
	 * is replaced only after the new bytes are on disk and verified.
	 */
	@Override
	public synchronized boolean writeSync(String path, byte[] data) throws IOException {

		String tmpNPath = path + ".tmpn";
		String tmpOPath = path + ".tmpo";
		
		// Removes temp files left by an earlier write that was cut short.
		File f = new File(tmpNPath);
		if (f.exists()) {
			f.delete();
		}
		
		File f1 = new File(tmpOPath);
		if (f1.exists()) {
			f1.delete();
		}
		
		File fTmpN = new File(tmpNPath);
		fTmpN.createNewFile();
		
		FileOutputStream fos = new FileOutputStream(tmpNPath);
		try {
		FileDescriptor fd = fos.getFD();		
		FileChannel channel = fos.getChannel();
	    fos.write(data);
	    fos.flush();
	    // Forces the bytes to storage before the read-back and the renames.
	    fd.sync();
		} finally {
	    fos.close();
		}

	    // Reads back exactly data.length bytes; any mismatch deletes the temp file and returns
	    // false, leaving the original untouched.
	    FileInputStream fisTmpN = new FileInputStream(tmpNPath);
	    byte[] retData = new byte[data.length];
	    try {
	    fisTmpN.read(retData);
	    } finally {
	    fisTmpN.close();
	    }

	    if (!Arrays.areEqual(data, retData)) {
	    	fTmpN.delete();
			return false;
	    }

	    File fSrc = new File(path);
	    if (fSrc.exists()) {
	    	// The current file is kept as ".tmpo" so it can be restored if the next rename fails.
	    	if (!fSrc.renameTo(new File(tmpOPath))) {
	    		fTmpN.delete();
	    		return false;
	    	}
	    }
	    
	    if (!fTmpN.renameTo(new File(path))) {
	    	// f1 is the ".tmpo" path, so this moves the old file back to its original name.
	    	f1.renameTo(new File(path));
	    	return false;
	    }

	    // The backup is deleted only once the new file is in place.
	    if (f1.exists()) {
	    	f1.delete();
	    }
	    
		return true;
	}

	@Override
	public int writeFileTxt(String path, String data) {
		//in Android there no full FS access
		IdentityPreferences.writeToSettings(mContext, path, data);
		// Always reports success, whatever the settings write did.
		return 1;
	}
	
	@Override
	public boolean ExistsFile(String path) {
		//in Android there no full FS access
		String data = IdentityPreferences.readFromSettings(mContext, path, null);
		// Looks only in settings, so it reports entries made by writeFileTxt, not files written by
		// writeFile.
		return data!=null;
	}

	@Override
	public boolean deleteFile(String path) {
		//in Android there no full FS access
		return true;
	}
	
	

}
