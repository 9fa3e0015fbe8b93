/*
 * Disc layer for store files; subclasses supply raw file access, and this class builds and checks
 * the file format. A file is a serialized PeigSaveLoadInfo header, a '#', then the serialized
 * PeigSaveLoad body, with the header holding a hash of the body made with the method named in the
 * body. Writes are read back and compared, with at most two attempts, and the secondary file is
 * written only after the primary write returns 1. Each instance registers itself as the global
 * seed update listener and forwards updates to ref.
 */
package com.dralenia.env;

import com.dralenia.common.log.ExceptionListener;
import com.dralenia.common.log.Log;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.security.provider.crypto.EntropySeed;
import com.dralenia.tools.Arrays;
import com.dralenia.util.serial.Serializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class PeigStoreDisc implements EntropySeed.OnGlobalUpdateSeedNotifyListener {

    private static final String TAG = "PeigStoreDisc";
    /**
     * Receiver of seed updates; notifyUpdate forwards only while it is set.
     */
    protected transient EntropySeed.OnGlobalUpdateSeedNotifyListener ref;
    protected byte[] tokenIdentification = null;

    @Override
    public void notifyUpdate(byte[] acuBytes) {
        if(ref != null) {
            ref.notifyUpdate(acuBytes);
        }
    }

    protected PEIG_buildParams peigParams;

    protected PeigStoreDisc() {
        EntropySeed.getInstance().setGlobalUpdateSeedNotifyListener(this);
    }
    
    protected PeigStoreDisc(PEIG_buildParams peigParams) {
    	this.peigParams = peigParams;
        EntropySeed.getInstance().setGlobalUpdateSeedNotifyListener(this);
    }


    public PEIG_buildParams getPeigParams(){
    	return peigParams;
    }


    /**
     * Writes UTF-8 bytes, falling back to the platform default encoding if UTF-8 is reported as
     * unsupported.
     */
    public int writeFileTxt(String storePath,String contents) {
    	byte[] contentsB;
		try {
			contentsB = contents.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			contentsB = contents.getBytes();
		}
    	return writeFile(storePath,contentsB);
    }
    
    /**
     * Makes at most two attempts. Returns 1 when the text read back equals the text written; -1
     * when the last write returned 1 but the read-back differed; otherwise whatever writeFile
     * returned. Example: the first write returns 1 but reads back different text (-1), the second
     * matches, so the result is 1.
     */
    public int secureWriteTxtFile(String storePath,String contents){
        int result = 0;
        int tryCount = 0;
        
        while(tryCount<=1){
        	result = writeFileTxt(storePath,contents);
        	if(result == 1){
        		if(!contents.equals(readTxtFile(storePath))){
        			result = -1;
        		}else{
                	return 1;
        		}
        	}
        	tryCount++;
        }
        
        return result;
    }

    /**
     * Returns only the primary file's result; the secondary file's result is not checked.
     */
    public int savePeig(PeigSaveLoad peig, String storeFileName,
                        String storeFileName2, int interval) throws Exception{
    	int r;
        r = savePeig(peig, storeFileName);
        if(r==1){//1
        	savePeig(peig, storeFileName2);         
        }
        return r;
        
    }

    /**
     * The hash covers the serialized body string exactly, so the body must be stored and read back
     * unchanged for loadPeig to match. Any exception is logged and returned as -1.
     */
    private int savePeig(PeigSaveLoad peig, String storeFileName)
            throws Exception{

        try {

            String peigJsonString = Serializer.serialize(peig);

            // Hash of the data string is stored in the header of the file.
            byte[] hash = null;
            hash = createHash(peigJsonString,peig.hashMethod);
            PeigSaveLoadInfo file_B = new PeigSaveLoadInfo(peig.memVersion,hash);
            peigJsonString = Serializer.serialize(file_B) + "#" +peigJsonString ;

            return secureWriteTxtFile(storeFileName, peigJsonString);
        } catch (Exception e) {
            Log.e(TAG,e);
            return -1;
        }
    }

    /**
     * Returns null when the file is missing or on any exception. The text is split at its first
     * '#'. Deserializing the header runs PeigSaveLoadInfo.unmap, which may update shared
     * preferences. A hash mismatch does not throw: it is recorded in hashOK for the caller to act
     * on.
     */
    public synchronized PeigSaveLoad loadPeig(String storeFileName) throws Exception {

        if (!ExistsFile(storeFileName)) return null;

        try {

            PeigSaveLoad peig_j = null;
            String peigJsonString = readTxtFile(storeFileName);
            
            int i = peigJsonString.indexOf('#');
            String header = peigJsonString.substring(0, i);
            String body = peigJsonString.substring(i + 1);

            // Identifies peig version with file format
            PeigSaveLoadInfo fileINFO_j = Serializer.deserialize(header, PeigSaveLoadInfo.class);
            peig_j = Serializer.deserialize(body, PeigSaveLoad.class);

            byte[] hash = createHash(body, peig_j.hashMethod);
            peig_j.hashOK = PeigCoreMath.isHashEqual(hash, fileINFO_j.getHash());

            return peig_j;
        } catch (Exception e) {

            ExceptionListener.catchGeneralException(e);
        }

        return null;
    }

    /**
     * Digests the UTF-8 bytes of the text with the named method and an empty byte array as the
     * third argument.
     */
    protected byte[] createHash(String peigJsonString, String method) throws Exception{
    	return PeigCryptoServices.newFileDigest(method,peigJsonString.getBytes("UTF-8"), new byte[0]);/* need error check point */    	
    }
    
    
    
    
    
    
    
    
    public synchronized boolean ExistsAnyFile(String fileName,String fileName2) {
        return ExistsFile(fileName) || ExistsFile(fileName2);
    }

    /**
     * True only when both files exist.
     */
    public synchronized boolean ExistsBothFiles(String fileName,String fileName2) {
        return ExistsFile(fileName) && ExistsFile(fileName2);
    }

    public byte[] getTokenIdentification() {
    	return tokenIdentification;
    }
    
    public void setTokenIdentification(byte[] tokenIdentification) {
    	this.tokenIdentification = Arrays.clone(tokenIdentification);
    }
    
    public abstract int writeFile(String fileName, byte[] contents);
    
    public abstract boolean writeSync(String fileName, byte[] contents) throws IOException;

    public abstract byte[] readFile(String storePath);

    public abstract String readTxtFile(String storePath);
    
    public abstract boolean deleteFile(String storePath);
    
    public abstract boolean ExistsFile(String fileName);
    
    protected byte[] createSignature(byte[] a512){
    	// No signature is created; the input is returned unchanged.
		return a512;
    }
    
    // 31 PEIG Secondary File Compliance
    public String get31StoreVersion(){
    	// Compared with the loaded memVersion by PeigCoreStore to decide whether records need
    	// converting on load.
    	return "3.1_NONE"; // N/A version set
    }
    
    public String getActualStoreVersion() {
        // Stamped into every saved file as memVersion and as the header version.
        return "4.0";
}
    
}
