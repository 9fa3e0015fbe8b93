/*
 * Manages the crypto-type external object of an identity record. It creates the object with a
 * random symmetric key, reads and deletes it, and generates asymmetric key pairs whose private
 * halves are locally encrypted with that key. It also wraps and unwraps target keys, creates or
 * reads an SSH key file pair under the user's home directory, and requests a one-time password.
 * Each per-object operation first finds the object by the input record's name through
 * PeigCoreMath.findExtObject and reports a not-found status on a miss. doSynchronize builds
 * replication records carrying the encrypted object key and profile, and doUpdate applies such
 * records to a local id record.
 */
package com.dralenia.peig_core;

import com.dralenia.env.PeigEncodedKeyPair;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Instances keep the object name, the new-object flag and the last one-time password between
 * calls, so one instance serves a sequence of operations on the same engine.
 */
public class PeigCoreExObject1 {// Crypto

	/**
	 * Default URI passed to the one-time password generator when the input has no
	 * POMP_SYNC_AOTP_URI parameter.
	 */
	static final String AOTP_IMPLICIT_URI = "&password=";
	/**
	 * Default private key path, relative to the user's home directory, used by initSshKey when no
	 * POMP_SYNC_CRYPTO_FILE_NAME parameter is given.
	 */
	static final String SSH_IMPLICIT_FILE_NAME = ".ssh/id_rsa";
	/**
	 * Default public key path for readSshKey; it is the private key path plus ".pub", the same
	 * suffix doInitSshKeys appends.
	 */
	static final String SSH_PUB_KEY_IMPLICIT_FILE_NAME = SSH_IMPLICIT_FILE_NAME+".pub";
	
	/**
	 * Passed identically as the last argument to every local encrypt and decrypt call in this
	 * class, so the wrapping and unwrapping sides stay matched.
	 */
	static final byte[] CRYPTO_INIT="crypto".getBytes();
	
	/**
	 * Object name shared between calls; init takes it from the chosen init record and doUpdate
	 * overwrites it with each applied sync record's name.
	 */
	private char[] oName=null;
	/**
	 * Set true only when init creates the object; it decides whether init continues to the
	 * management object and key generation or stops early.
	 */
	private boolean newObject=false;
	/**
	 * Holds the password from the most recent getAotp call; getAotp() returns it.
	 */
	private String aotp;
	
	/**
	 * Picks the crypto init record from the engine's input, creates the external object if
	 * findExtObject reports it absent, and then always runs the local factor update. Only a newly
	 * created object gets the management object initialised, its name echoed and keys generated.
	 * For an existing object an explicit init reports PEIG_RC_NTD, while an implicit one returns
	 * with no status change.
	 */
	void init(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine, boolean implicitInit) throws Exception {
		
		PeigCoreActionRecord actionRecord=null;
		
		// The loop does not break, so when several crypto init records are present the last one
		// wins.
		for (PeigCoreActionRecord record: operationEngine.getAllActionInputRecords()) {	
			if (record.getObjectMethod()==PeigObjectMethod.POM_INIT && record.getObjectType()==EOPTypeName.EOP_TYPE_1_CRYPTO) {
				actionRecord=record;
			}
		}
		
		// implicitInit only calls init after isInit has confirmed that such a record exists.
		oName=actionRecord.getObjectName();		
		
		// Both -1 and Integer.MAX_VALUE are treated as "no such object" here and in every other
		// lookup in this class.
		int index=PeigCoreMath.findExtObject(oName, EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_INIT,localSubjectIdRecord);
		if (index==-1 || index==Integer.MAX_VALUE) {		
			PeigCoreExtObjectRecord aRecord=new PeigCoreExtObjectRecord();
			newObject=true;		
			
			aRecord.setObjectName(oName); 
			aRecord.setAimUrl(operationEngine.getPeigCore().getAimUrl());
									
			// The key is generated only when the record has none; its random length comes from the
			// local factor's internal primary key length.
			if (aRecord.getCryptoKey()==null) {
				PeigCoreSecurityProfile securityProfile=new PeigCoreSecurityProfile();
				securityProfile.setRandomStringLength(operationEngine.getLocalFactorMain().getLocalSecurityProfile().getLfInternalPrimaryKeyLength());
				aRecord.setCryptoKey(PeigCoreMath.getNewRs(securityProfile));
			}
			
			PeigCoreExtObjectProfile pRecord=new PeigCoreExtObjectProfile();
			
			if (actionRecord!=null)	{
				// A clear-empty init request is rejected with an exception before anything is
				// added to the id record.
				if (actionRecord.isClearEmpty()) {
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
				else {
					pRecord.setExtObjectType(EOPTypeName.EOP_TYPE_1_CRYPTO);
				}
				
				// The local encryption algorithm stored here is the one later used to wrap
				// generated private keys and target keys with the object's crypto key.
				pRecord.setOffLineLocalEncryptionAlgorithm(operationEngine.getLocalFactorMain().getLocalSecurityProfile().getLocalEncryptionAlgorithm());
				
				// Each of the three profile parameters is optional; an absent one leaves the
				// profile's own value in place.
				if (actionRecord.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM)) 
					pRecord.setAsymetricKeyAlgorithm(actionRecord.getStringActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM));
				if (actionRecord.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE)) 
					pRecord.setAsymetricKeySize(actionRecord.getIntegerActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE));
				if (actionRecord.isActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM)) 
					pRecord.setCipherTransformationName(actionRecord.getStringActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM));
			}
															
			localSubjectIdRecord.addExObjectRecord(aRecord,pRecord);
			// addExObjectRecord returns no position, so the object is looked up again to get the
			// index used below.
			index=PeigCoreMath.findExtObject(oName, EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_INIT,localSubjectIdRecord);
		}

		// Runs for both new and existing objects, with the object at the found index and every
		// input record.
		operationEngine.getLocalFactorMain().getUpdate().updateLf(localSubjectIdRecord,operationEngine,localSubjectIdRecord.getExtObjectRecord(index), operationEngine.getAllActionInputRecords(),null);
						
		// An existing object ends here, so the management object and key generation run only once
		// per object.
		if (newObject==false) {
			if (implicitInit) return;			
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
			return;
		}		
		
		// Must run before the output record is filled, because only a new object reaches this
		// point.
		operationEngine.getExtObject0().initMgmtObject(localSubjectIdRecord, operationEngine);

		PeigCoreExtObjectRecord xor=localSubjectIdRecord.getExtObjectRecord(index);
		
		operationEngine.getActionOutputRecord().setObjectName(xor.getObjectName());
		
		// Writes the record back at the same index after its name has been copied to the output.
		localSubjectIdRecord.setExtObjectRecord(xor, index);
		
		// Generates key pairs only if the input asks for them through a positive
		// POMP_CRYPTO_GENERATE_KEYS value; otherwise init ends without adding keys.
		refreshEncryptionKeys(localSubjectIdRecord, operationEngine);
				
	}	
	
	/**
	 * Returns true only when the input holds a crypto init record and init has run in implicit
	 * mode, which suppresses the PEIG_RC_NTD status for an existing object.
	 */
	boolean implicitInit(PeigCoreIdRecord idRecord, PeigCoreEngine operationEngine) throws Exception {
		if (isInit(operationEngine)) {
			init(idRecord,operationEngine,true);
			return true;
		}
		return false;
	}
	
	/**
	 * Echoes the stored name and object type of the requested object, or sets PEIG_RC_NEO when it
	 * is not found.
	 */
	void read(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
		
		operationEngine.getActionOutputRecord().setObjectName(localSubjectIdRecord.getExtObjectRecord(objectIndex).getObjectName());		
		operationEngine.getActionOutputRecord().setObjectType(localSubjectIdRecord.getExtObjectProfile(objectIndex).getExtObjectType());		
	}
	
	void delete(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		
		char[] objectId=operationEngine.getActionInputRecord().getObjectName();

		// Only a result of exactly one deleted record counts as success; zero or several set
		// PEIG_RC_NTD and leave the output name unset.
		if (localSubjectIdRecord.deleteExtObjectRecord(objectId, EOPTypeName.EOP_TYPE_1_CRYPTO)!=1) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
			return;
		}
		
		operationEngine.getActionOutputRecord().setObjectName(objectId);
		
	}

	/**
	 * Generates the number of key pairs given by POMP_CRYPTO_GENERATE_KEYS. For example, a value
	 * of 3 adds three POMP_SYNC_CRYPTO_KEYS output parameters, each holding a public key and its
	 * wrapped private key, followed by one OK status. An absent, zero or negative value returns
	 * without adding any status.
	 */
	void refreshEncryptionKeys(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
		
		int refresh=0;
		
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_CRYPTO_GENERATE_KEYS) ) 
			refresh=operationEngine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_CRYPTO_GENERATE_KEYS);
		
		if (refresh<=0) return;
		
		PeigCoreSecurityProfile securityProfile;
		PeigCoreExtObjectProfile profile;
		PeigEncodedKeyPair encodedKeys;
		byte[] privateKey;

		for (int i=0; i<refresh; i++) {			
			// The profile is re-read on each pass, so every pair uses the object's current
			// asymmetric algorithm and key size.
			profile=localSubjectIdRecord.getExtObjectProfile(objectIndex);

			securityProfile=new PeigCoreSecurityProfile();
			securityProfile.setAsymetricKeyAlgorithm(profile.getAsymetricKeyAlgorithm());
			securityProfile.setAsymetricKeySize(profile.getAsymetricKeySize());
			
			encodedKeys=PeigCoreMath.getNewEncryptedKeyPair(securityProfile);
									
			// The private key is encrypted with the object's crypto key and the profile's offline
			// settings, while the public key is returned unchanged.
			privateKey=PeigCoreMath.getLocalEncryptMessage(encodedKeys.getEncodedPrivateKey(), localSubjectIdRecord.getExtObjectRecord(objectIndex).getCryptoKey(), profile.getOffLineReferenceHmacAlgorithmName(), profile.getOffLineLocalEncryptionAlgorithm(), profile.getOffLineLocalEncryptionKeyLength(), profile.getOffLineReferenceCodingName(), CRYPTO_INIT);
			
			operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_KEYS,encodedKeys.getEncodedPublicKey(),privateKey);			
		}
		
		// The OK status is added once, after all pairs have been generated.
		operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
				
	}

	/**
	 * Encrypt delegates entirely to refreshEncryptionKeys, so an encrypt request yields new key
	 * pairs when POMP_CRYPTO_GENERATE_KEYS is positive.
	 */
	void encrypt(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		refreshEncryptionKeys(localSubjectIdRecord, operationEngine);
	}
	
	/**
	 * Optionally generates key pairs first, then unwraps a target key in two steps. The secondary
	 * value of POMP_SYNC_CRYPTO_KEYS is locally decrypted with the object's crypto key. That
	 * result is the key doUkpDecryptMessage uses on the primary value, with the profile's
	 * asymmetric algorithm, key size and cipher transformation. The plain target key is returned
	 * as POMP_SYNC_CRYPTO_TARGET_KEY.
	 */
	void decrypt(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		refreshEncryptionKeys(localSubjectIdRecord, operationEngine);
		
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}

		byte[] privateKey=null,encryptedTargetKey=null;
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_KEYS) ) {
			privateKey=operationEngine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_KEYS);			
			encryptedTargetKey=operationEngine.getActionInputRecord().getByteActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_KEYS);			
		}

		byte[] targetKey,subjectPrivateKey;
		subjectPrivateKey=localSubjectIdRecord.getExtObjectRecord(objectIndex).getCryptoKey();
		
		PeigCoreExtObjectProfile profile=localSubjectIdRecord.getExtObjectProfile(objectIndex);
		// subjectPrivateKey first holds the object's crypto key and is replaced by the locally
		// decrypted secondary value.
		subjectPrivateKey=PeigCoreMath.getLocalDecryptMessage(encryptedTargetKey, subjectPrivateKey, profile.getOffLineReferenceHmacAlgorithmName(), profile.getOffLineLocalEncryptionAlgorithm(), profile.getOffLineLocalEncryptionKeyLength(), profile.getOffLineReferenceCodingName(), CRYPTO_INIT);

		PeigCoreSecurityProfile securityProfile=new PeigCoreSecurityProfile();
		securityProfile.setAsymetricKeyAlgorithm(profile.getAsymetricKeyAlgorithm());
		securityProfile.setAsymetricKeySize(profile.getAsymetricKeySize());
		// Unlike key generation, decryption also needs the cipher transformation from the profile.
		securityProfile.setCipherTransformation(profile.getCipherTransformationName());
		
		targetKey=PeigCoreMath.doUkpDecryptMessage(privateKey, subjectPrivateKey, securityProfile);
		
		operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_TARGET_KEY,targetKey);
		operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
		
	}

	/**
	 * Converts between a plain and a wrapped target key using the object's crypto key. An
	 * ENCRYPTED_TARGET_KEY2 input is decrypted and returned as TARGET_KEY2, and a TARGET_KEY2
	 * input is encrypted and returned as ENCRYPTED_TARGET_KEY2. The encrypted form is checked
	 * first, so when both are present only decryption happens. When neither is present an
	 * exception is thrown.
	 */
	void readKey(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {

		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
		
		byte[] encryptedKey,key=localSubjectIdRecord.getExtObjectRecord(objectIndex).getCryptoKey();
		PeigCoreExtObjectProfile profile=localSubjectIdRecord.getExtObjectProfile(objectIndex);
		
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_ENCRYPTED_TARGET_KEY2)) {
			encryptedKey=operationEngine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_ENCRYPTED_TARGET_KEY2);
			
			key=PeigCoreMath.getLocalDecryptMessage(encryptedKey, key, profile.getOffLineReferenceHmacAlgorithmName(), profile.getOffLineLocalEncryptionAlgorithm(), profile.getOffLineLocalEncryptionKeyLength(), profile.getOffLineReferenceCodingName(), CRYPTO_INIT);
						
			operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_TARGET_KEY2,key);			
			operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
			
			return;			
		}

		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_TARGET_KEY2)) {
			byte[] targetKey=operationEngine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_TARGET_KEY2);			
			
			encryptedKey=PeigCoreMath.getLocalEncryptMessage(targetKey, key, profile.getOffLineReferenceHmacAlgorithmName(), profile.getOffLineLocalEncryptionAlgorithm(), profile.getOffLineLocalEncryptionKeyLength(), profile.getOffLineReferenceCodingName(), CRYPTO_INIT);
									
			operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_ENCRYPTED_TARGET_KEY2,encryptedKey);			
			operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
			
			return;			
		}
		
		throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		
	}
	
	/**
	 * Creates a new SSH key pair at the requested or default path under the home directory and
	 * returns the public key text with OK, or KO when the path is rejected or key generation
	 * fails.
	 */
	void initSshKey(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
				
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
				
		String fileName=SSH_IMPLICIT_FILE_NAME;
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_FILE_NAME)) {			
			fileName=operationEngine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_FILE_NAME);
		}		
		
		String result=doInitSshKeys(fileName,operationEngine);
		
		if (result!=null) {
			operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_SSH_PUBLIC_KEY,result);			
			operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
		}
		else operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_KO);
		
	}

	/**
	 * Returns the text of the requested or default public key file with OK, or KO when the path is
	 * rejected.
	 */
	void readSshKey(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
		
		String fileName=SSH_PUB_KEY_IMPLICIT_FILE_NAME;
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_FILE_NAME)) {			
			fileName=operationEngine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_FILE_NAME);
		}
		
		String result=doReadPublicSshKey(fileName);
		
		if (result!=null) {
			operationEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_SSH_PUBLIC_KEY,result);			
			operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
		}
		else operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_KO);

	}

	/**
	 * Resolves the private key path under the home directory and deletes any existing private and
	 * public files at it. It then runs ssh-keygen quietly with that path and a passphrase
	 * argument, and on success returns the new public key file's content. It returns null for a
	 * rejected path, an interrupted wait or a nonzero exit code. Other I/O failures become
	 * UnsupportedOperationException.
	 */
	private String doInitSshKeys(String fileName,PeigCoreEngine operationEngine) {
							
		String privateKey=resolveInHome(fileName);
		if (privateKey==null) return null;
		String pubKey=privateKey+".pub";
									
		PeigReturnCode result=PeigReturnCode.PEIG_RC_UNKNOWN;
		
		try {
			// Both files are removed first so ssh-keygen does not find an existing key at the
			// target path.
			File file = new File(privateKey); 			
			// File.delete returns false for a missing file, which is not an error here; only an
			// exception aborts.
			if (file.delete()) result=PeigReturnCode.PEIG_RC_OK;
			else result=PeigReturnCode.PEIG_RC_NTD;
		} catch(Exception e){
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		try {
			File file = new File(pubKey); 			
			if (file.delete()) result=PeigReturnCode.PEIG_RC_OK;
			else result=PeigReturnCode.PEIG_RC_NTD;
		} catch(Exception e){
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

	    // The platform is chosen by whether os.name contains "Windows"; the two commands differ
	    // only in the value passed after -N.
	    String property=System.getProperty("os.name");

	    String separator = " ";
	    String[] commandWin = { "ssh-keygen", "-q", "-f", privateKey, "-N", separator};
	    String[] commandNix = { "ssh-keygen", "-q", "-f", privateKey, "-N", ""};
	   		
		try {
		
		    Process process;
		    
		    if (property.indexOf("Windows") > -1) {
				// The process is started through the environment's IO object rather than directly
				// through the Java runtime.
				process=operationEngine.getPeigCore().getPeigCoreEnv().getIO().exec(commandWin);
		    }
		    else {
		    	process=operationEngine.getPeigCore().getPeigCoreEnv().getIO().exec(commandNix);
		    }

		    // - read command output.
		    BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream())); 
		    // Only the first line of standard output is read before the stream is closed.
		    stdInput.readLine();
		    stdInput.close();
		    
		    // - read any errors.
		    BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		    // Standard error is read to its end before waitFor, so the child cannot block on a
		    // full error pipe while this thread waits.
		    while (stdError.readLine() != null) {}
		    stdError.close();				

		    // - wait to get exit value
		    try {
		        process.waitFor();
		        process.destroy();
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		        return null;
		    }		    
		    
		    // A nonzero exit code yields null, which initSshKey reports as PEIG_RC_KO.
		    if (process.exitValue()!=0) return null;
		    
		} catch (IOException e) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}	    
	    
	    String pubKeyString=null;
	    
		try {
			
			// The public key file is the private key path plus ".pub" and is decoded with the
			// platform default charset.
			pubKeyString = new String(Files.readAllBytes(Paths.get(pubKey)));
			
		} catch (IOException e) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		} 

		return pubKeyString;
	}
	
	/**
	 * The variable named privateKey holds the resolved path of the file read, which by default is
	 * the public key file. A missing or unreadable file raises UnsupportedOperationException
	 * rather than returning null.
	 */
	private String doReadPublicSshKey(String fileName) {

		String privateKey=resolveInHome(fileName);
		if (privateKey==null) return null;

	    String pubKeyString=null;
	    
		try {
			
			pubKeyString = new String(Files.readAllBytes(Paths.get(privateKey)));
			
		} catch (IOException e) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		} 

		return pubKeyString;
	}

	/**
	 * Joins the name onto user.home, normalises it, and accepts it only if it stays strictly
	 * inside home. With home /home/u, ".ssh/id_rsa" gives /home/u/.ssh/id_rsa; "../x" normalises
	 * to /home/x and gives null; "." or "" equals home and gives null. An absolute name such as
	 * "/etc/k" becomes /home/u//etc/k, which normalises to /home/u/etc/k and is accepted.
	 */
	private static String resolveInHome(String fileName) {
		String home=System.getProperty("user.home");
		Path base=Paths.get(home).toAbsolutePath().normalize();
		Path target=Paths.get(home + "/" + fileName).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) return null;
		return target.toString();
	}

	/**
	 * Generates a one-time password for the object's id record with the given or default URI. Only
	 * the AP_4_UKP, AP_5_UKP2 and AP_6_UKP3 authentication methods reach the generator; every
	 * other method falls out of the switch to the exception. A non-null password is stored in the
	 * aotp field, flags the core and sets OK, while null sets KO.
	 */
	void getAotp(PeigCoreIdRecord localSubjectIdRecord, PeigCoreEngine operationEngine) throws Exception {
		
		int objectIndex=PeigCoreMath.findExtObject(operationEngine.getActionInputRecord().getObjectName(), EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_READ,localSubjectIdRecord);		
		if (objectIndex==-1 || objectIndex==Integer.MAX_VALUE) {
			operationEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}

		String uri=AOTP_IMPLICIT_URI;
		if (operationEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_AOTP_URI)) {
			uri=operationEngine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_AOTP_URI);
		}		

		switch (operationEngine.getMethodIndex()) {			
			case AP_4_UKP:				
			case AP_5_UKP2:				
			case AP_6_UKP3:

				aotp=operationEngine.getAuthMethod4().generateAotp(localSubjectIdRecord, uri);
				if (aotp!=null) {
					operationEngine.getPeigCore().setAotp(true);
					operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK);
				}
				else operationEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_KO);

				return;
		}	
		
		throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		
	}

	/**
	 * For every AIM record returned by findSpids for the engine's index, it emits one sync output
	 * record per crypto object of the matching local id record. Each record carries the remote
	 * AIM's SPID and URL, the object's crypto key encrypted by doPeigEncryption, the current
	 * shared-secret id and the three profile parameters that doUpdate reads back.
	 */
	void doSynchronize(PeigCoreEngine operationEngine) throws Exception {
		
		PeigCoreAimIdRecord aimIdRecord;
		PeigCoreIdRecord localSubjectIdRecord;

		List<PeigCoreAimIdRecord> list=operationEngine.getPeigCore().getMemory().findSpids(operationEngine.getIndex());
		for(int i=0;i<list.size();i++) {
			
			aimIdRecord=list.get(i);
			
			localSubjectIdRecord=operationEngine.getPeigCore().getMemory().findRecord(aimIdRecord.getSpid(), operationEngine.getIndex());
											
			// The bound is inclusive because getLastExtObjectIndex gives the last valid index, so
			// a value below zero runs no iterations.
			for(int j=0;j<=localSubjectIdRecord.getLastExtObjectIndex();j++) {
				if (localSubjectIdRecord.getExtObjectProfile(j).getExtObjectType()==EOPTypeName.EOP_TYPE_1_CRYPTO) {
					PeigCoreActionRecord actionRecord=new PeigCoreActionRecord();
											
					actionRecord.setObjectType(EOPTypeName.IDO_TYPE_XOBJECT_PARAMS);
					actionRecord.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
					actionRecord.setSyncObjectType(EOPTypeName.EOP_TYPE_1_CRYPTO);
					actionRecord.setObjectName(localSubjectIdRecord.getExtObjectRecord(j).getObjectName());
										
					actionRecord.addActionParameter(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM,aimIdRecord.getSpid(),aimIdRecord.getAimUrl().toCharArray());

					byte[] sharedSecret=localSubjectIdRecord.getExtObjectRecord(j).getCryptoKey();
					
					actionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_PEIG_KEY,operationEngine.getLocalFactorMain().getSynchro().doPeigEncryption(sharedSecret, null, Long.MIN_VALUE)); 
					
					// The secret id is sent as decimal text, which doUpdate turns back into a long
					// with Long.parseLong; an id of 42 travels as "42".
					actionRecord.addActionParameter(PeigObjectParameter.PO_PAR_PEIG_USED_SECRET_ID,Arrays.clone(String.valueOf(operationEngine.getLocalFactorMain().getCurrentPeigSharedSecretId()).toCharArray()));
										
					actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM,localSubjectIdRecord.getExtObjectProfile(j).getAsymetricKeyAlgorithm());
					actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE,localSubjectIdRecord.getExtObjectProfile(j).getAsymetricKeySize());
					actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM,localSubjectIdRecord.getExtObjectProfile(j).getCipherTransformationName());
																						
					operationEngine.addActionOutputRecord(actionRecord);
					
				}				
			}
		}		
	}

	/**
	 * Applies the first crypto sync record in the list to the local id record of the SPID it
	 * names. It creates the id record (status EMPTY_CYID) and the crypto object when they are
	 * missing, then sets the decrypted shared secret and any profile values present. Records after
	 * the first matching one are ignored, and an empty list after version verification does
	 * nothing.
	 */
	void doUpdate(PeigCoreEngine operationEngine, List<PeigCoreActionRecord> list) throws Exception {
		
		operationEngine.getLocalFactorMain().getUpdate().verifyPeigVersion(list);
		if (list.isEmpty()) {
			return;
		}

		for(int i=0;i<list.size();i++) {
			
			if (list.get(i).getObjectType()==EOPTypeName.IDO_TYPE_XOBJECT_PARAMS && list.get(i).getSyncObjectType()==EOPTypeName.EOP_TYPE_1_CRYPTO) {
				
				oName=list.get(i).getObjectName();
													
				List<PeigCoreActionParameter> aimUrlList=list.get(i).getParameters(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM);
				
				// Exactly one remote AIM parameter is required, because it supplies the SPID that
				// selects the local id record.
				if (aimUrlList.size()!=1) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
									
				PeigCoreAimIdRecord aimIdRecord=new PeigCoreAimIdRecord();
				
				aimIdRecord.setSpid(aimUrlList.get(0).getCharParameterValue());
				aimIdRecord.setAimUrl(new String(aimUrlList.get(0).getCharParameterSecondaryValue()));
												
				PeigCoreIdRecord localSubjectIdRecord=operationEngine.getPeigCore().getMemory().findRecord(aimIdRecord.getSpid(), operationEngine.getIndex());				
				if (localSubjectIdRecord==null) {
					localSubjectIdRecord=new PeigCoreIdRecord();
					
					localSubjectIdRecord.setSpid(aimIdRecord.getSpid());
					localSubjectIdRecord.setIndex(operationEngine.getIndex());
					localSubjectIdRecord.setIdStatus(IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID);
					
					operationEngine.getPeigCore().getMemory().addRecord(localSubjectIdRecord);				
				}
								
				int index=PeigCoreMath.findExtObject(oName,EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_INIT,localSubjectIdRecord);
				if (index==-1 || index==Integer.MAX_VALUE) {								

					PeigCoreExtObjectRecord aRecord=new PeigCoreExtObjectRecord();
					PeigCoreExtObjectProfile pRecord=new PeigCoreExtObjectProfile();
					
					// A record with no objects gets the management object first, so it holds the
					// first position and the crypto object comes after it.
					if (localSubjectIdRecord.getLastExtObjectIndex()<0) {

						// - a record without objects gets the management object first
						pRecord.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

						localSubjectIdRecord.addExObjectRecord(aRecord,pRecord);

						// Fresh instances are created so the crypto object does not share the
						// objects just added for the management entry.
						aRecord=new PeigCoreExtObjectRecord();
						pRecord=new PeigCoreExtObjectProfile();						
					}
					
					aRecord.setObjectName(oName);
					
					pRecord.setExtObjectType(EOPTypeName.EOP_TYPE_1_CRYPTO);
					
					pRecord.setOffLineLocalEncryptionAlgorithm(operationEngine.getLocalFactorMain().getLocalSecurityProfile().getLocalEncryptionAlgorithm());
					
					localSubjectIdRecord.addExObjectRecord(aRecord,pRecord);
					
					index=PeigCoreMath.findExtObject(oName,EOPTypeName.EOP_TYPE_1_CRYPTO,PeigObjectMethod.POM_INIT,localSubjectIdRecord);					
				}

				if (list.get(i).isActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_PEIG_KEY)) { 
					
					byte[] sharedSecret;
					if (list.get(i).isActionParameter(PeigObjectParameter.PO_PAR_PEIG_USED_SECRET_ID)) {					
						// The secret id text from the sender selects which shared secret decrypts
						// the key; without it, Long.MIN_VALUE is passed in its place.
						sharedSecret=operationEngine.getLocalFactorMain().getUpdate().doPeigDecryption(list.get(i).getByteActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_PEIG_KEY), null, Long.MIN_VALUE, Long.parseLong(list.get(i).getStringActionParameter(PeigObjectParameter.PO_PAR_PEIG_USED_SECRET_ID))); 					
					}
					else {
						sharedSecret=operationEngine.getLocalFactorMain().getUpdate().doPeigDecryption(list.get(i).getByteActionParameter(PeigObjectParameter.POMP_SYNC_CRYPTO_PEIG_KEY), null, Long.MIN_VALUE, Long.MIN_VALUE); 					
					}

					localSubjectIdRecord.getExtObjectRecord(index).setCryptoKey(sharedSecret);										
				}
				
				if (list.get(i).isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM)) {
					localSubjectIdRecord.getExtObjectProfile(index).setAsymetricKeyAlgorithm(list.get(i).getStringActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM));
				}
				if (list.get(i).isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE)) {
					localSubjectIdRecord.getExtObjectProfile(index).setAsymetricKeySize(list.get(i).getIntegerActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE));
				}
				if (list.get(i).isActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM)) {
					localSubjectIdRecord.getExtObjectProfile(index).setCipherTransformationName(list.get(i).getStringActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM));
				}				
				
				// Returning here processes only the first matching record, even when the list
				// holds several.
				return;
			}
		}

	}
	
	/**
	 * Returns true for the init, read, delete, key refresh, encrypt, decrypt, read-key, SSH key
	 * and one-time password methods, including their WITH_LF variants; every other method gives
	 * false.
	 */
	static boolean isMethodSupported(PeigObjectMethod method){
		switch (method) {
		
			case POM_INIT:
			case POM_READ:
			case POM_DELETE:

			case POM_REFRESH_ENCRYPTION_KEYS:			
			case POM_AUTHENTICATED_ENCRYPT:
			case POM_AUTHENTICATED_DECRYPT:
			case POM_AUTHENTICATED_READ_KEY:
			case POM_AUTHENTICATED_DECRYPT_WITH_READ_KEY:

			case POM_AUTHENTICATED_ENCRYPT_WITH_LF:
			case POM_AUTHENTICATED_DECRYPT_WITH_LF:
			case POM_AUTHENTICATED_READ_KEY_WITH_LF:
			case POM_AUTHENTICATED_DECRYPT_WITH_READ_KEY_WITH_LF:
			
			case POM_AUTHENTICATED_INIT_SSH_KEY:
			case POM_AUTHENTICATED_INIT_SSH_KEY_WITH_LF:
			case POM_AUTHENTICATED_READ_SSH_KEY:
			case POM_AUTHENTICATED_READ_SSH_KEY_WITH_LF:
			
			case POM_AUTHORIZED_ONE_TIME_PASSWORD_IN_URI:
			case POM_AUTHORIZED_ONE_TIME_PASSWORD_IN_URI_WITH_LF:
							
			return true;
		}
		
		return false;
	}
	
	/**
	 * Accepts every profile, including null, without inspecting it.
	 */
	static boolean verifySecurityProfile(PeigCoreExtObjectProfile securityProfile){
		return true;
	}

	/**
	 * Uses the same test as init's scan, so init's record lookup succeeds whenever this returns
	 * true.
	 */
	private boolean isInit(PeigCoreEngine operationEngine) throws Exception {
		for (PeigCoreActionRecord record: operationEngine.getAllActionInputRecords()) {	
			if (record.getObjectMethod()==PeigObjectMethod.POM_INIT && record.getObjectType()==EOPTypeName.EOP_TYPE_1_CRYPTO) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the password from the last getAotp call; it is null before any call and after a
	 * generation that returned null.
	 */
	String getAotp() {
		return aotp;
	}
}
