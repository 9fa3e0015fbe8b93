/*
 * Manages the browser control extended object of an ID record: creating, reading and deleting it,
 * storing browser variables encrypted under per-variable random keys, and exchanging browser
 * control sets and variables with replicas as action records. A write encrypts the clear value
 * locally. When the verification level is above NO_AIM_PROTECTION it also wraps the value's key
 * with the object's public key, then hands sync records to the replica synchronizer. doSynchronize
 * emits the full object state in the record format that doUpdate applies. A read first gathers the
 * wrapped keys into one POM_DECRYPT_BROWSER_VARIABLES request and verifies the user through a
 * secondary core, at the highest verification level involved. It then collects the returned keys
 * into keys and keyIds before decrypting. Incoming variable and control sync records are applied
 * once per event id and timestamp, tracked through event records in memory.
 */
package com.dralenia.peig_core;

import com.dralenia.env.BrowserControlSet;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.peig_core.enums.BrowserVariableVerificationLevel;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance fields carry state between calls: readBrowserVariables fills reqSpid and reqVariables
 * and, through decryptKeysOnAim, keys and keyIds, and later calls such as decryptValue and
 * isRequestedVariable read them back, so calls on one instance are not independent.
 */
public class PeigCoreExObject3 {
    /**
     * Fixed label bytes, encoded with the platform default charset, passed as the last argument to
     * both getLocalEncryptMessage in encryptValue and getLocalDecryptMessage in decryptValue, so
     * writing and reading use the same extra input.
     */
    static final byte[] BROWSER_CONTROL_INIT = "browserControl".getBytes();	

    //Variables
    private char[]                  oName = null;
    /**
     * Set to true by init and updateInit when they create the record; init then reads it to choose
     * between reporting PEIG_RC_NTD for an existing object and creating the management object for
     * a new one. Nothing in this class sets it back to false.
     */
    private boolean 			    newObject = false;
    /**
     * Parallel to keyIds: the key at index i belongs to the key id at index i. decryptKeysOnAim
     * appends pairs and decryptValue looks keys up by id; entries accumulate across reads because
     * nothing in this class removes them.
     */
    private List<byte[]>            keys = new ArrayList<byte[]>();
    /**
     * Key ids matching keys by position; the values come from the secondary part of
     * PO_PAR_BROWSER_VARIABLE_KEY parameters, parsed as long.
     */
    private List<Long>              keyIds = new ArrayList<Long>();
    /**
     * Scope of the last readBrowserVariables request, copied into the secondary core by
     * secondaryVerify and compared by isRequestedVariable; it is null until a read has run.
     */
    private char[]                  reqSpid = null;
    /**
     * Names from that request that matched a stored record, in match order; a name requested twice
     * is kept twice.
     */
    private List<String>            reqVariables = new ArrayList<String>();

//methods
/**
 * Initiate Browser Control
 * @param peigX0r           X0R of AIM User ID
 * @param engine            AIM Local Factor Service Engine 
 * @param silentMode        do not report PEIG_RC_NTD when the object already exists
 * @throws Exception        in case of encryption error        
 */
void init(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, boolean silentMode) throws Exception {
    // Scans every input record; when several POM_INIT records for browser control are present, the
    // last one wins and supplies both the object name and the profile parameters.
    PeigCoreActionRecord par0 = null;
    for(PeigCoreActionRecord task:engine.getAllActionInputRecords()) {
        if(task.getObjectMethod()== PeigObjectMethod.POM_INIT && 
           task.getObjectType()== EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL) {
            par0=task;
        }
    }
    
    oName = par0.getObjectName();
    
    // A result of -1 or Integer.MAX_VALUE is treated as no matching object throughout this class;
    // any other value is an index used with getExtObjectRecord and getExtObjectProfile.
    int gx = PeigCoreMath.findExtObject(oName,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL,PeigObjectMethod.POM_INIT,peigX0r);
    // Only a missing object is built here; an existing one keeps its stored profile and public
    // key, and the profile parameters in par0 are not applied to it.
    if(gx==-1||gx==Integer.MAX_VALUE) {
        PeigCoreExtObjectRecord ex = new PeigCoreExtObjectRecord();
        newObject = true;
        ex.setObjectName(oName);
        // Add AIM URL
        ex.setAimUrl(engine.getPeigCore().getAimUrl());
        PeigCoreExtObjectProfile px = new PeigCoreExtObjectProfile();
        if(par0!=null) {
            // A request whose clear part is empty cannot create the object, so creation stops with
            // the core's UnsupportedOperationException before anything is added to the ID record.
            if(!par0.isClearEmpty()) {           
                px.setExtObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
                // The offline algorithm is copied from the local security profile of the local
                // factor service, not taken from the request.
                px.setOffLineLocalEncryptionAlgorithm(engine.getLocalFactorMain().getLocalSecurityProfile().getLocalEncryptionAlgorithm());
                // Each optional parameter overrides a profile field only when present; absent ones
                // leave whatever a new PeigCoreExtObjectProfile holds by default.
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM)) {
                    px.setAsymetricKeyAlgorithm(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE)) {
                    px.setAsymetricKeySize(par0.getIntegerActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM)) {
                    px.setCipherTransformationName(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM));
                }
//                        Local encryption algorithm                        
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM)) {
                    px.setLocalFactorEncryptionAlgorithm(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE)) {
                    px.setLocalFactorEncryptionKeyLength(par0.getIntegerActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE));
                }
                if(par0.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)) {
                    px.setLocalFactorHmacAlgorithm(par0.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
                    px.setLocalFactorCoding(par0.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PAR_BROWSER_PUBLIC_KEY)) {
                    // This public key is the one encryptKey later uses to wrap per-variable keys;
                    // an object created without it stores no key for that step.
                    ex.setEncryptionPublicKey(par0.getByteActionParameter(PeigObjectParameter.PO_PAR_BROWSER_PUBLIC_KEY));
                }
                
            }else{throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
        }        
        peigX0r.addExObjectRecord(ex, px);        
        // The index is looked up again because addExObjectRecord returns nothing; updateLf and
        // getExtObjectRecord below need the new position.
        gx=PeigCoreMath.findExtObject(oName,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL,PeigObjectMethod.POM_INIT,peigX0r);
    }

    // The local factor update runs for new and existing objects alike and receives all input
    // records, so it happens even when init then reports PEIG_RC_NTD.
    engine.getLocalFactorMain().getUpdate().updateLf(peigX0r,engine,peigX0r.getExtObjectRecord(gx), engine.getAllActionInputRecords(),null);

    if(!newObject) {
        // implicitInit passes silentMode true, so an existing object is accepted without a status;
        // with silentMode false it sets PEIG_RC_NTD.
        if(silentMode) return;
  	    engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
        return;
    } else {           
// create mgmt object 
        engine.getExtObject0().initMgmtObject(peigX0r,engine);

        // Reached only for a newly created object, after the management object is initialised; the
        // record is read back, its name goes to the output, and it is stored at the same index.
        PeigCoreExtObjectRecord ex = peigX0r.getExtObjectRecord(gx);            
        engine.getActionOutputRecord().setObjectName(ex.getObjectName());
        peigX0r.setExtObjectRecord(ex, gx);
                         
   }
}

/**
 * Implicit initialization of Browser Control.
 * Runs the initialization when the input contains a POM_INIT request for Browser Control.
 * @param peigX0r
 * @param engine
 * @return true if the initialization was performed
 * @throws Exception
 */
boolean implicitInit(PeigCoreIdRecord peigX0r, PeigCoreEngine engine) throws Exception {
    // Nothing happens unless some input record requests POM_INIT for browser control; then init
    // runs in silent mode and the method reports true even if the object already existed.
    boolean o = isInit(engine);

    if(!o) {
        return false;
    } 

    init(peigX0r,engine,true);
    return true;
}    

void read(PeigCoreIdRecord peigX0r, PeigCoreEngine engine) throws Exception {
    // The object is located by the name in the current input record, unlike the browser variable
    // methods, which pass a null name.
    int gx = PeigCoreMath.findExtObject(engine.getActionInputRecord().getObjectName(),EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_READ, peigX0r);
    if(gx==-1||gx==Integer.MAX_VALUE) {
        // Output name and type stay unset when the object is missing; only the status changes.
        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);  
        return;
    }
    engine.getActionOutputRecord().setObjectName(peigX0r.getExtObjectRecord(gx).getObjectName());
    engine.getActionOutputRecord().setObjectType(peigX0r.getExtObjectProfile(gx).getExtObjectType());    

}    

void delete(PeigCoreIdRecord peigX0r, PeigCoreEngine engine) throws Exception {
    char[] target = engine.getActionInputRecord().getObjectName();
    // deleteExtObjectRecord reports how many records it removed; only a count of exactly one is
    // success, so zero or several removals both set PEIG_RC_NTD and leave the output name unset.
    int cc = peigX0r.deleteExtObjectRecord(target, EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);

    if(cc!=1) {
        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);          
        return;
    }
    engine.getActionOutputRecord().setObjectName(target);
}    
    
//Browser variables    
    
//Interface
/**
 * Read Browser Variables
 * @param engine
 * @param reqSpid
 * @param vrs
 * @return List of Browser Variables (null if there are no variables or the keys cannot be decrypted)
 * @throws Exception 
 */
public List<PeigCoreBrowserVariable> readBrowserVariables(PeigCoreEngine engine, char[] reqSpid, List<String> vrs) throws Exception {
    // The ID record comes from in-memory storage keyed by the requested scope and the engine
    // index; the object lookup below ignores names because null is passed.
    PeigCoreIdRecord peigX0r = engine.getPeigCore().getMemory().findRecord(reqSpid,engine.getIndex());
    int gx = PeigCoreMath.findExtObject(null,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_READ_BROWSER_VARIABLES, peigX0r);
    if(gx==-1||gx==Integer.MAX_VALUE) {
        return null;
    }        
    // No stored variables at all yields null rather than an empty list; stored variables with no
    // match for vrs yield an empty list if verification succeeds.
    if(peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables().isEmpty()) return null;
    // The request is verified at the highest level among the matching variables. For example,
    // asking for one variable stored at NO_AIM_PROTECTION and one at COMFORT_FACTOR_PROTECTION
    // runs the comfort factor path for both, since one decrypt request carries one level.
    BrowserVariableVerificationLevel bl = BrowserVariableVerificationLevel.UNKNOWN;
    for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
        for(String vv:vrs) {
            // A record matches when its name equals one of vrs exactly and its scope equals
            // reqSpid; the same checks repeat in each pass below, so all three passes pick the
            // same records.
            if((br.getVariableName().compareTo(vv)==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) {
                if(bl.getLevel()<br.getVerificationLevel().getLevel())bl=br.getVerificationLevel();
            }
        }
    }
    // One POM_DECRYPT_BROWSER_VARIABLES record carries every wrapped key of the request;
    // decryptKeysOnAim either reads the keys back directly or sends the record through a secondary
    // core.
    List<PeigCoreActionRecord> actions = new ArrayList<PeigCoreActionRecord>();
    PeigCoreActionRecord a = new PeigCoreActionRecord();
    a.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setSyncObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setAction(PeigObjectMethod.POM_DECRYPT_BROWSER_VARIABLES);
    a.addActionParameter(PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
    // Kept on the instance so secondaryVerify can pass the scope and matched names to the
    // secondary core, where updateBrowserVariable uses isRequestedVariable to return keys.
    this.reqSpid = Arrays.clone(reqSpid);
    for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
        for(String vv:vrs) {
            if((br.getVariableName().compareTo(vv)==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) {
                // Each key travels with its key id as secondary value, which decryptKeysOnAim
                // parses back into keyIds.
                a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY, br.getKey(),br.getKeyId());
                reqVariables.add(vv);
            }
        }
    }
    // The level is added after all keys, as the last parameter of the record.
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_USER_VERIFICATION, bl.getValue());
    actions.add(a);
    // Verification must succeed before any value is decrypted; on any other return code the whole
    // read gives null.
    PeigReturnCode rc = decryptKeysOnAim(engine,reqSpid, actions, bl);
    if(rc!= PeigReturnCode.PEIG_RC_OK) return null; 
    List<PeigCoreBrowserVariable> res = new ArrayList<PeigCoreBrowserVariable>();
    for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
        for(String vv:vrs) {
            if((br.getVariableName().compareTo(vv)==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) {
                // decryptValue resolves the key by key id from keys and keyIds, which
                // decryptKeysOnAim filled during this call.
                String ss = decryptValue(br.getVariableEncryptedValue(),br.getKeyId(),peigX0r.getExtObjectProfile(gx)); 
                PeigCoreBrowserVariable var = new PeigCoreBrowserVariable();
                var.setVariableName(vv);
                var.setVariableScope(reqSpid);
                var.setVariableValue(ss);
                res.add(var);
            }
        }
    }
    // Values come back in stored record order, repeated if vrs names a variable twice; each
    // carries the requested scope.
    return res;
  }    
    
/**
 * Check if Variable exists
 * @param engine
 * @param reqSpid
 * @param vn
 * @return Is variable
 */
public boolean isBrowserVariable(PeigCoreEngine engine, char[] reqSpid, String vn) {
    // Looks only at stored records: no key is touched and nothing is decrypted. A missing object,
    // an empty list, or no record with this exact name and scope gives false.
    PeigCoreIdRecord peigX0r = engine.getPeigCore().getMemory().findRecord(reqSpid,engine.getIndex());
    int gx = PeigCoreMath.findExtObject(null,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_READ_BROWSER_VARIABLES, peigX0r);
    if(gx==-1||gx==Integer.MAX_VALUE) {
        return false;
    }     
    if(peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables().isEmpty()) return false;
    for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
        if((br.getVariableName().compareTo(vn)==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) return true;
    }
    return false;
}    

/**
 * Write Browser Variable Value (clean)
 * @param engine
 * @param vrs
 * @return Return Code (PEIG_RC_OK or PEIG_RC_NTD if Id is not on Replica)
 * @throws Exception 
 */
public PeigReturnCode writeBrowserVariableValue(PeigCoreEngine engine, List<PeigCoreBrowserVariable> vrs) throws Exception {
    // vrs must hold at least one entry, since get(0) throws IndexOutOfBoundsException on an empty
    // list. Every variable is written under the scope of the first entry; scopes of later entries
    // are not read.
    char[] reqSpid = Arrays.clone(vrs.get(0).getVariableScope());
    PeigCoreIdRecord peigX0r = engine.getPeigCore().getMemory().findRecord(reqSpid,engine.getIndex());
    // No ID record for that scope in memory, or no browser control object on it, returns
    // PEIG_RC_NTD before anything is encrypted or stored.
    if(peigX0r==null) return PeigReturnCode.PEIG_RC_NTD;
    int gx = PeigCoreMath.findExtObject(null,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_WRITE_BROWSER_VARIABLES, peigX0r);
    if(gx==-1||gx==Integer.MAX_VALUE) {
        return PeigReturnCode.PEIG_RC_NTD;
    }
    PeigCoreSecurityProfile sp = new PeigCoreSecurityProfile();
    // The local key length is in bits and the random key in bytes: a length of 256 gives a 32-byte
    // key, and lengths not a multiple of 8 are rounded down by integer division.
    sp.setRandomStringLength((peigX0r.getExtObjectProfile(gx).getLocalFactorEncryptionKeyLength()/8));
    // One timestamp is shared by all sync records produced by this call.
    long timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();    
    List<PeigCoreActionRecord> actions = new ArrayList<PeigCoreActionRecord>();
    for(PeigCoreBrowserVariable vv:vrs) {
        // Computed inside the loop so that a record added or updated for an earlier entry raises
        // the maximum; two variables written in one call therefore get different ids.
        long kid = getNewKeyId(peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables());
        // Each write draws a fresh random key, so rewriting a variable replaces both its
        // ciphertext and its key.
        byte[] rs = PeigCoreMath.getNewRs(sp);
        byte[] ss = encryptValue(vv.getVariableValue(),rs,peigX0r.getExtObjectProfile(gx)); 
        // An explicit level on the input wins. With UNKNOWN, the level of the stored record with
        // the same name and scope is kept, the last one if there are several. A brand-new variable
        // stays at UNKNOWN.
        BrowserVariableVerificationLevel verLev= BrowserVariableVerificationLevel.UNKNOWN;
        if(vv.getVerificationLevel()!=BrowserVariableVerificationLevel.UNKNOWN) {
            verLev=vv.getVerificationLevel();
        } else {
            for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
                if((br.getVariableName().compareTo(vv.getVariableName())==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) {
                    verLev=br.getVerificationLevel();
                }
            }
        }
        // The random key is stored as is when the level is at or below NO_AIM_PROTECTION and
        // wrapped with the object's public key otherwise.
        byte[] krs = encryptKey(rs,peigX0r.getExtObjectRecord(gx).getEncryptionPublicKey(),peigX0r.getExtObjectProfile(gx),verLev);
        // ff stays true only when no stored record has this name and scope, in which case a new
        // record is appended.
        boolean ff = true;
        // An existing record gets a new value, key, key id and verification level verLev. A new
        // record stores verLev as well.
        for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
            if((br.getVariableName().compareTo(vv.getVariableName())==0)&& Arrays.areEqual(br.getVariableScope(),reqSpid)) {
                br.setVariableEncryptedValue(ss);
                br.setKeyId(kid);
                br.setKey(krs);
                br.setVerificationLevel(verLev);
                ff=false;
            }
        }
        if(ff) {
            PeigCoreBrowserVariableRecord br = new PeigCoreBrowserVariableRecord();
            br.setKeyId(kid);
            br.setKey(krs);
            br.setVariableName(vv.getVariableName());
            br.setVariableScope(reqSpid);
            br.setVerificationLevel(verLev);
            br.setVariableEncryptedValue(ss);
            peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables().add(br);
        }
        // Each variable gets its own sync record with its own event id, carrying the encrypted
        // value and the stored key, never the clear value.
        PeigCoreActionRecord a= doSynchronizeBrowserVariable(vv.getVariableName(), reqSpid, ss, krs, kid, verLev, timestamp);
        actions.add(a);
    }
    // The replica AIM scope is set to the written scope before the collected records go out with
    // REDUNDANT_EXTENDED synchronization; the method then returns PEIG_RC_OK unless the
    // synchroniser throws.
    engine.getLocalFactorMain().setReplicaAimSpid(reqSpid, ReplicaType.REPLICA_TYPE_UNKNOWN);
    engine.getLocalFactorMain().getSynchro().doSynchronizeReplica(actions,0,engine,PeigReplicaSynchronization.REDUNDANT_EXTENDED);          
    return PeigReturnCode.PEIG_RC_OK;
    
  }    
    
//Procedures
void doUpdate(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, List<PeigCoreActionRecord> list) throws Exception  {
    // The version of the incoming records is checked before either pass runs.
    engine.getLocalFactorMain().getUpdate().verifyPeigVersion(list);
    if(!list.isEmpty()) {
        // The first pass handles only object parameter records for browser control, so a new
        // object exists before the second pass applies controls and variables to it; otherwise
        // updateBrowserVariable would find no object and report PEIG_RC_NTD.
        for(int ff=0;ff<list.size();ff++) {
            //init Ex object
            if(list.get(ff).getObjectType()==EOPTypeName.IDO_TYPE_XOBJECT_PARAMS && list.get(ff).getSyncObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL) {
                // The name from the params record is stored in oName, but updateInit then reads
                // the name from the engine's current input record instead.
                oName = list.get(ff).getObjectName();
                if(list.get(ff).getAction()==PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT) updateInit(peigX0r,engine,list.get(ff));
            }
        }
    }
    if(!list.isEmpty()) {
        for(int ff=0;ff<list.size();ff++) {
            if(list.get(ff).getObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL) {
                // One record can trigger more than one handler: control parameters are applied
                // first, then the action decides between a variable sync and a clear write.
                if(list.get(ff).getSyncObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL && list.get(ff).isActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL)) {
                    updateBrowserControl(peigX0r,engine,list.get(ff));
                }
                if(list.get(ff).getAction()==PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_VARIABLES) {
                    updateBrowserVariable(peigX0r,engine,list.get(ff));
                }                
                if(list.get(ff).getAction()==PeigObjectMethod.POM_WRITE_BROWSER_VARIABLES) {
                    writeBrowserVariable(peigX0r,engine,list.get(ff));
                }                
            }
        }
    }
}    

private void updateInit(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, PeigCoreActionRecord par0) throws Exception {
    // Unlike init, the name and the empty check come from the engine's current input record, while
    // the profile values come from par0; no local factor update or management object happens here.
    oName = engine.getActionInputRecord().getObjectName();
    int gx = PeigCoreMath.findExtObject(oName, EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_INIT, peigX0r);
    if(gx==-1||gx==Integer.MAX_VALUE) {
        PeigCoreExtObjectRecord ex = new PeigCoreExtObjectRecord();
        newObject = true;
        ex.setObjectName(oName);                
        ex.setAimUrl(engine.getPeigCore().getAimUrl());                
        PeigCoreExtObjectProfile px = new PeigCoreExtObjectProfile();
        if(engine.getActionInputRecord()!=null) {
        // test empty fields

            if(!engine.getActionInputRecord().isClearEmpty()) {

                // Profile values are copied as in init, each only when par0 carries it.
                px.setExtObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
                px.setOffLineLocalEncryptionAlgorithm(engine.getLocalFactorMain().getLocalSecurityProfile().getLocalEncryptionAlgorithm());
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM)) {
                    px.setAsymetricKeyAlgorithm(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE)) {
                    px.setAsymetricKeySize(par0.getIntegerActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM)) {
                    px.setCipherTransformationName(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM));
                }
                //Local encryption algorithm                        
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM)) {
                    px.setLocalFactorEncryptionAlgorithm(par0.getStringActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE)) {
                    px.setLocalFactorEncryptionKeyLength(par0.getIntegerActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE));
                }
                if(par0.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)) {
                    px.setLocalFactorHmacAlgorithm(par0.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
                }
                if(par0.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
                    px.setLocalFactorCoding(par0.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
                }                        
                if(par0.isActionParameter(PeigObjectParameter.PO_PAR_BROWSER_PUBLIC_KEY)) {
                    ex.setEncryptionPublicKey(par0.getByteActionParameter(PeigObjectParameter.PO_PAR_BROWSER_PUBLIC_KEY));
                }

            }else{throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
        }        
        peigX0r.addExObjectRecord(ex, px);                        
        // Looked up again because addExObjectRecord does not return the new index.
        gx=PeigCoreMath.findExtObject(oName,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL,PeigObjectMethod.POM_INIT,peigX0r);
     }

    // The record is read and stored back at the same index whether or not it was just created, and
    // the output record receives its name.
    PeigCoreExtObjectRecord ex = peigX0r.getExtObjectRecord(gx);
    engine.getActionOutputRecord().setObjectName(ex.getObjectName());
    peigX0r.setExtObjectRecord(ex, gx);
 }
        
      
private void  updateBrowserVariable(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, PeigCoreActionRecord act) throws Exception {        
    // Each sync record carries its own event id and AIM timestamp; together they decide whether
    // the record was already applied.
    char[] evid = act.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
    long timestamp = act.getAimTimeStamp();
    int gx = PeigCoreMath.findExtObject(null,EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_VARIABLES, peigX0r);
    PeigCoreEventRecord evrx = engine.getPeigCore().getMemory().findEvent(evid, engine.getIndex(), PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_VARIABLE_SYNC);
    // A stored event with the same id and the same timestamp marks a replay: the variable is left
    // untouched but a confirmation is still returned below. The same id with another timestamp
    // counts as new.
    boolean oldSync = evrx!=null && evrx.getTimeStamp()==timestamp;
    if(!oldSync) {
        // A timestamp not above the current shared secret id is rejected with an exception before
        // the event is saved, so such a record is neither stored nor confirmed.
        if(timestamp<=engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {    
            // Do not save Event in this case
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // The event is saved before the object lookup result is checked, so a record that ends in
        // PEIG_RC_NTD is still remembered and a repeat of it counts as a replay.
        PeigCoreEventRecord evr = new PeigCoreEventRecord(evid, timestamp,PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_VARIABLE_SYNC, engine.getIndex());
        engine.getPeigCore().getMemory().addEvent(evr);
        String vn = act.getStringActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME);
        // The name is the primary value and the scope the secondary value of the same parameter,
        // matching how doSynchronizeBrowserVariable writes them.
        char[] vs = act.getCharActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME);
        byte[] enc = act.getByteActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_ENCRYPTED_VALUE);
        byte[] key = act.getByteActionParameter(PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY);
        // The key id arrives as text; a value that is not a decimal long throws
        // NumberFormatException after the event has been saved.
        long key_id = Long.parseLong(act.getStringSecondaryActionParameter(PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY));
        // The level is rebuilt from the string that getValue produced on the sending side.
        BrowserVariableVerificationLevel vlev = BrowserVariableVerificationLevel.create(act.getStringActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_USER_VERIFICATION));
        // add or update
        if(gx==-1||gx==Integer.MAX_VALUE) {
            // Without the object, the status is set and the method returns before adding any
            // confirmation record.
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);  
            return;
        }
        boolean nf = true;
        // Existing records with the same name and scope get the received ciphertext, key, id and
        // level; the key is stored exactly as it arrived, wrapped or not.
        if(peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()!=null) {
            for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
                if((br.getVariableName().compareTo(vn)==0)&& Arrays.areEqual(br.getVariableScope(),vs)) {
                    br.setVariableEncryptedValue(enc);
                    br.setKeyId(key_id);
                    br.setKey(key);
                    br.setVerificationLevel(vlev);
                    nf = false;
                }
            }
        }
        if(nf) {
            PeigCoreBrowserVariableRecord br = new PeigCoreBrowserVariableRecord();
            br.setKeyId(key_id);
            br.setKey(key);
            br.setVariableName(vn);
            br.setVariableScope(vs);
            br.setVerificationLevel(vlev);
            br.setVariableEncryptedValue(enc);
            peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables().add(br);
        }   
        // When the current output action is POM_DECRYPT_BROWSER_VARIABLES and this is one of the
        // requested names in the requested scope, its key and id are added to the output;
        // secondaryVerify copies reqSpid and reqVariables into the secondary core for this check.
        if(engine.getActionOutputRecord().getAction()==PeigObjectMethod.POM_DECRYPT_BROWSER_VARIABLES && isRequestedVariable(vn,vs)) {
            engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY, key,key_id);
        }    
      }
    // The confirmation carries the event id and timestamp and is added both for newly applied
    // records and for replays.
    PeigCoreActionRecord a = new PeigCoreActionRecord();
    a.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setAction(PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_VARIABLES);
    a.addSyncConfirmation(evid, timestamp);
    engine.addActionOutputRecord(a);

}        

private void writeBrowserVariable(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, PeigCoreActionRecord act) throws Exception {        
    char[] evid = act.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
    long timestamp = act.getAimTimeStamp();
    // Uses the same event type as updateBrowserVariable, so event ids are deduplicated across both
    // kinds of variable record.
    PeigCoreEventRecord evrx = engine.getPeigCore().getMemory().findEvent(evid, engine.getIndex(), PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_VARIABLE_SYNC);
    boolean oldSync = evrx!=null && evrx.getTimeStamp()==timestamp;
    List<PeigCoreBrowserVariable>  varo = new ArrayList<PeigCoreBrowserVariable>();
    if(!oldSync) {
        if(timestamp<=engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {    
            // Do not save Event in this case
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        PeigCoreEventRecord evr = new PeigCoreEventRecord(evid, timestamp,PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_VARIABLE_SYNC, engine.getIndex());
        engine.getPeigCore().getMemory().addEvent(evr);
        String vn = act.getStringActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME);
        char[] vs = act.getCharActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME);
        // This record carries the clear value; writeBrowserVariableValue encrypts it here with a
        // fresh key rather than storing what arrived.
        String ms = act.getStringActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_CLEAR_VALUE);
        BrowserVariableVerificationLevel vlev = BrowserVariableVerificationLevel.create(act.getStringActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_USER_VERIFICATION));
        PeigCoreBrowserVariable br = new PeigCoreBrowserVariable();
        br.setVariableName(vn);
        br.setVariableScope(vs);
        br.setVariableValue(ms);
        br.setVerificationLevel(vlev);
        // add or update
        varo.add(br);
        // writeBrowserVariableValue stores the variable under scope vs and sends new sync records
        // for it to replicas.
        writeBrowserVariableValue(engine, varo);      
    }
    // Confirmed with POM_WRITE_BROWSER_VARIABLES, for replays as well as new writes.
    PeigCoreActionRecord a = new PeigCoreActionRecord();
    a.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setAction(PeigObjectMethod.POM_WRITE_BROWSER_VARIABLES);
    a.addSyncConfirmation(evid, timestamp);
    engine.addActionOutputRecord(a);

}        
        
    
private void updateBrowserControl(PeigCoreIdRecord peigX0r, PeigCoreEngine engine, PeigCoreActionRecord act) throws Exception {
    // cnt counts PO_PAR_BROWSER_CONTROL values by index up to the first null; it is the number of
    // control groups, each group being one value, id, URL and scope sharing the tag t.
    int cnt=0;
    if(act.isActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL)) {
        while(act.getCharActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL, cnt)!=null)cnt++;
    }
    char[] evid = act.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
    long timestamp = act.getAimTimeStamp();
    // Only POM_SYNCHRONIZE_BROWSER_CONTROL writes through to storage after a permission check; any
    // other action, such as the EOM_SYNCHRONIZE_XOBJECT records built by
    // doSynchronizeBrowserControl, changes memory only.
    boolean sync = act.getAction()== PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_CONTROL;
    PeigCoreActionRecord resp = new PeigCoreActionRecord();
    resp.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    // For group t, the nested loops take the first control value, then the first id, URL and
    // scope, whose secondary integer tag equals t. Example: with two controls tagged 0 and 1, t=1
    // skips every entry tagged 0 in each list and combines the four entries tagged 1.
    for(int t=0;t<cnt;t++) {
        int cnt0 = 0;
        while(true) {
            String vv = act.getStringActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL,cnt0);
            if(vv!=null) {
                int tx = act.getIntegerSecondaryActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL,cnt0) ;
                if(tx==t) {
                    int cnt1 = 0;  // object id
                    while(true) {
                        String vi = act.getStringActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_ID,cnt1);
                        if(vi!=null) {
                            int tx0 = act.getIntegerSecondaryActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_ID,cnt1) ;
                            if(tx0==t) {
                                int cnt2 = 0; // URL
                                while(true) {
                                    String vu = act.getStringActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_URL,cnt2);
                                    if(vu!=null) {
                                        int tx1 = act.getIntegerSecondaryActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_URL,cnt2) ;
                                        if(tx1==t) {
                                            int cnt3 = 0;
                                            while(true) {
                                                char[] vs = act.getCharActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_SPID,cnt3);
                                                if(vs!=null) {
                                                    int tx2 = act.getIntegerSecondaryActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_SPID,cnt3) ;
                                                    if(tx2==t) {
                                                        char[] ll = Arrays.clone(vs);
                                                        // The event lookup repeats for every group, but the
                                                        // event is added only at the last group, so all
                                                        // groups of a first delivery are applied and a later
                                                        // replay with the same id and timestamp skips them
                                                        // all.
                                                        PeigCoreEventRecord evrx = engine.getPeigCore().getMemory().findEvent(evid, engine.getIndex(), PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_CONTROL_SYNC);
                                                        boolean oldSync = evrx!=null && evrx.getTimeStamp()==timestamp;
                                                        if(!oldSync) {
                                                            // The timestamp is the same for every group, so a
                                                            // stale one throws at the first group, before any
                                                            // group is applied.
                                                            if(timestamp<=engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {                                           
                                                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                            }                      
                                                            if(t==cnt-1) {
                                                                PeigCoreEventRecord evr = new PeigCoreEventRecord(evid, timestamp,PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_BROWSER_CONTROL_SYNC, engine.getIndex());
                                                                engine.getPeigCore().getMemory().addEvent(evr);
                                                            } 
                                                            if(sync) {
                                                                // method is POM_SYNCHRONIZE_BROWSER_CONTROL
                                                                if(!isBrowserControlWriteEnabled(engine,ll,vu)){
                                                                    // A control outside the engine's scope, or neither
                                                                    // on the home AIM nor in the browser control domain,
                                                                    // is refused with PEIG_RC_NBR; later groups are
                                                                    // still processed.
                                                                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_NBR);
                                                                } else {
                                                                    // Accepted controls are written to memory and to IO
                                                                    // storage, and their id is added to the response
                                                                    // record.
                                                                    engine.getPeigCore().getMemory().updateBrowserControl(ll, vv, vi, vu, engine.getIndex());
                                                                    engine.getPeigCore().getIO().updateBrowserControl( ll, vv, vi, vu, engine.getIndex());
                                                                    resp.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_ID, vi.toCharArray());
                                                                }
                                                            } else {
                                                                // other methods update the Browser Control set in memory only
                                                                engine.getPeigCore().getMemory().updateBrowserControl(ll, vv, vi, vu, engine.getIndex());
                                                            }                                                             

                                                        }
                                                        // Each inner loop ends at the first entry with tag
                                                        // t, so a later entry with a duplicate tag is not
                                                        // used.
                                                        break;
                                                    }
                                                }      
                                                cnt3++;
                                            }
                                            break;
                                        }    
                                    }
                                    cnt2++;
                                }
                                break;
                            }
                        }
                        cnt1++;
                    }
                    break;
                }
            }
            cnt0++;
        }                
    }
    // The response action mirrors the incoming one and carries the event id and timestamp even
    // when no group was applied.
    if(sync) resp.setAction(PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_CONTROL);
        else resp.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
    resp.addSyncConfirmation(evid, timestamp);
    engine.addActionOutputRecord(resp);
}    

void doSynchronize(PeigCoreIdRecord peigX0r, PeigCoreEngine engine,int gx) throws Exception  {
    // Emits the whole object with one timestamp: the profile as an IDO_TYPE_XOBJECT_PARAMS record,
    // then browser control sets for each scope in memory, then one record per stored variable.
    // doUpdate applies profile records in its first pass.
    PeigCoreActionRecord act = new PeigCoreActionRecord();
    act.setObjectType(EOPTypeName.IDO_TYPE_XOBJECT_PARAMS);
    act.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
    act.setSyncObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
            
    long timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
            // if not empty
    if(peigX0r.getExtObjectProfile(gx).getSignatureCodingName()!=null) {
        // Only the signature coding name is skipped when null; every other profile value and the
        // public key are added unconditionally.
        act.addActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME, peigX0r.getExtObjectProfile(gx).getSignatureCodingName());                                           
    }
   
                    act.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY, peigX0r.getExtObjectProfile(gx).getLfLockDelay());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT, peigX0r.getExtObjectProfile(gx).getLfLockBundleCount());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME, peigX0r.getExtObjectProfile(gx).getLfBufferTime());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED, peigX0r.getExtObjectProfile(gx).isLocalFactorBufferRefreshEnabled());

                                        
                    act.addActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_ALGORITHM, peigX0r.getExtObjectProfile(gx).getAsymetricKeyAlgorithm());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_ASYMETRIC_KEY_SIZE, peigX0r.getExtObjectProfile(gx).getAsymetricKeySize());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_CIPHER_ALGORITHM, peigX0r.getExtObjectProfile(gx).getCipherTransformationName());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM, peigX0r.getExtObjectProfile(gx).getLocalFactorEncryptionAlgorithm());
                    act.addActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE, peigX0r.getExtObjectProfile(gx).getLocalFactorEncryptionKeyLength());
                    act.addActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM, peigX0r.getExtObjectProfile(gx).getLocalFactorHmacAlgorithm());
                    act.addActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING, peigX0r.getExtObjectProfile(gx).getLocalFactorCoding());                                                   
                    // updateInit stores this key on a newly created object, where encryptKey uses
                    // it for later writes.
                    act.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_PUBLIC_KEY, peigX0r.getExtObjectRecord(gx).getEncryptionPublicKey());

                    engine.addActionOutputRecord(act);
        //* send Browser Control update
        doSynchronizeAllBrowserControl(peigX0r, engine,timestamp);        
        //* send Browser Variables         
        for(PeigCoreBrowserVariableRecord br: peigX0r.getExtObjectRecord(gx).getEncryptedBrowserVariables()) {
            // Variables are sent as stored, with ciphertext and key unchanged, and each gets a
            // fresh event id from doSynchronizeBrowserVariable.
            PeigCoreActionRecord a= doSynchronizeBrowserVariable(br.getVariableName(), br.getVariableScope(), br.getVariableEncryptedValue(), br.getKey(), br.getKeyId(), br.getVerificationLevel(), timestamp);       
            engine.addActionOutputRecord(a);
        }                
}                
    
/**
 * Builds the record format read by updateBrowserVariable: name with scope as its secondary value,
 * ciphertext, key with its id as secondary value, and the verification level string.
 */
private PeigCoreActionRecord doSynchronizeBrowserVariable(String vn, char[] vs, byte[] enc,byte[] key,long keyId,BrowserVariableVerificationLevel vlev, long timestamp) throws Exception {
    PeigCoreActionRecord a = new PeigCoreActionRecord();
    a.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setSyncObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setAction(PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_VARIABLES);            
    a.addPeigTimestampParameter(timestamp);
    // A fresh UUID per record makes each record a new event on the receiving side, even when the
    // same variable is sent again.
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID());
    a.addActionParameter(PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME, vn.toCharArray(), vs);
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_ENCRYPTED_VALUE, enc);
    a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY, key,keyId);
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_BROWSER_USER_VERIFICATION, vlev.getValue());
    return a;
}

private void doSynchronizeAllBrowserControl(PeigCoreIdRecord peigX0r, PeigCoreEngine engine,long timestamp) throws Exception {
    for(PeigCoreAimIdRecord ar: engine.getPeigCore().getMemory().findSpids(engine.getIndex())) {
        // One record per scope in memory; a scope whose control list is null contributes nothing.
        PeigCoreActionRecord rx = doSynchronizeBrowserControl(engine.getPeigCore().getMemory().getBrowserControls(ar.getSpid(), engine.getIndex()), ar.getSpid(), timestamp);
        if(rx!=null) engine.addActionOutputRecord(rx);
    }    
}

/**
 * Tags the four parameters of each control with its list position cc, which updateBrowserControl
 * uses to regroup them. An empty list still yields a record, but without PO_PAR_BROWSER_CONTROL no
 * handler in doUpdate's second pass acts on it.
 */
private PeigCoreActionRecord doSynchronizeBrowserControl(ArrayList<BrowserControlSet> bc, char[] spid, long timestamp) throws Exception {
    if(bc==null) return null;
    int cc=0;
    PeigCoreActionRecord a = new PeigCoreActionRecord();
    a.setSyncObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setObjectType(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL);
    a.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
    a.addPeigTimestampParameter(timestamp);
    a.addActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID());
    a.addActionParameter(PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
    for(BrowserControlSet bb: bc) {
        a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL,bb.getBcValue().toCharArray() ,cc);
        a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_ID,bb.getBcId().toCharArray() ,cc);
        a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_URL,bb.getBcUrl().toCharArray() ,cc);
        // The same scope is repeated for every control, tagged like the other three parameters.
        a.addActionParameter(PeigObjectParameter.PO_PAR_BROWSER_CONTROL_SPID, spid ,cc);
        cc++;
    }
    return a;
}    
    
 private String decryptValue(byte[] ss, long kid, PeigCoreExtObjectProfile px) throws Exception {
    byte[] rs = null;
    // Looks up the key for kid in keys and keyIds; if an id appears several times the last pair
    // wins, and an id with no key leaves rs null for the decrypt call.
    for(int t=0;t<keyIds.size();t++)  {
        long oo = keyIds.get(t);
        if(oo==kid) rs = Arrays.clone(keys.get(t));
    }
    // Uses the object profile's local factor algorithms and the BROWSER_CONTROL_INIT bytes, the
    // same inputs encryptValue uses, so a value is read with the profile it was written with.
    byte[] r = PeigCoreMath.getLocalDecryptMessage(ss,rs,px.getLocalFactorHmacAlgorithm(),
            px.getLocalFactorEncryptionAlgorithm(), px.getLocalFactorEncryptionKeyLength(), px.getLocalFactorCoding(),
            BROWSER_CONTROL_INIT);
    // Decoded with the platform default charset, mirroring getBytes in encryptValue.
    return new String(r);
}       
    
private byte[] encryptValue(String ss, byte[] rs, PeigCoreExtObjectProfile px) throws Exception {
    // The clear value is encoded with the platform default charset and encrypted with the random
    // key rs.
    byte[] r = PeigCoreMath.getLocalEncryptMessage(ss.getBytes(),rs,px.getLocalFactorHmacAlgorithm(),
            px.getLocalFactorEncryptionAlgorithm(), px.getLocalFactorEncryptionKeyLength(), px.getLocalFactorCoding(),
                BROWSER_CONTROL_INIT);
    return r;
}       

private byte[] encryptKey(byte[] rs, byte[] pck, PeigCoreExtObjectProfile px,BrowserVariableVerificationLevel vlev) throws Exception {
    // At or below NO_AIM_PROTECTION the key is kept unwrapped as a copy, which lets
    // decryptKeysOnAim use it without asking the AIM.
    if(vlev.getLevel()<=BrowserVariableVerificationLevel.NO_AIM_PROTECTION.getLevel()) return Arrays.clone(rs);
    PeigCoreSecurityProfile ep = new PeigCoreSecurityProfile();
    ep.setAsymetricKeyAlgorithm(px.getAsymetricKeyAlgorithm());
    ep.setCipherTransformation(px.getCipherTransformationName());
    // Otherwise only the profile's asymmetric algorithm and cipher transformation are used to
    // encrypt rs with the browser public key pck.
    return PeigCoreMath.doUkpEncryptMessage(rs, pck, ep);
}    

private long getNewKeyId(List<PeigCoreBrowserVariableRecord> vrs) throws Exception {
    
    // Integer.MIN_VALUE marks an empty list; with no records the new id is just the offset.
    long xx=Integer.MIN_VALUE;
    for(int t=0;t<vrs.size();t++) {
        if(vrs.get(t).getKeyId()>xx) {
            xx = vrs.get(t).getKeyId();
        }
    }
    if(xx==Integer.MIN_VALUE) {
        return PeigCoreMath.geKeyIdOffset();
    } else {
       // Otherwise the new id exceeds the largest stored one by offset plus one. Example: if
       // geKeyIdOffset returned 10 and the largest stored id were 25, the new id would be 36.
       return 1+PeigCoreMath.geKeyIdOffset()+xx;
    }
}    
    
/**
 * Decrypt keys on AIM. Check local Factor 
 * @param engine Engine 
 * @param usSpid User ID to decrypt
 * @param list Array of  Action records with decrypt command, where key representation are
 * @param blev Browser Variable Verification Level
 * @return Return Code
 */
private PeigReturnCode  decryptKeysOnAim(PeigCoreEngine engine, char[] usSpid, List<PeigCoreActionRecord> list, BrowserVariableVerificationLevel blev) throws Exception {
    // At or below NO_AIM_PROTECTION encryptKey stored keys unwrapped, so they are read straight
    // from the decrypt records in list, without local factor or AIM round trip.
    if(blev.getLevel()<=BrowserVariableVerificationLevel.NO_AIM_PROTECTION.getLevel()) {
        for(PeigCoreActionRecord det:list) {
            if(det.getObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL && det.getAction()==PeigObjectMethod.POM_DECRYPT_BROWSER_VARIABLES) {
                for(int y=0;y<det.getParameters().size();y++) {
                    if(det.getParameters().get(y).getParameterName()==PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY) {
                        byte[] key = det.getParameters().get(y).getByteParameterValue();
                        // The key id is the secondary value of the key parameter; non-numeric text
                        // throws NumberFormatException.
                        Long keyId = Long.parseLong(new String(det.getParameters().get(y).getCharParameterSecondaryValue()));
                        keys.add(key);
                        keyIds.add(keyId);                         
                    }
                }
            }                
        }
        return PeigReturnCode.PEIG_RC_OK;
    }
    // lfx and lix stay null and Integer.MIN_VALUE for levels below COMFORT_FACTOR_PROTECTION;
    // secondaryVerify then passes a null value to askAimLF.
    byte[] lfx = null;
    int lix = Integer.MIN_VALUE;
    PeigReturnCode rx = PeigReturnCode.PEIG_RC_UNKNOWN;
    if(blev.getLevel()>=BrowserVariableVerificationLevel.COMFORT_FACTOR_PROTECTION.getLevel()) {
        // Exactly COMFORT_FACTOR_PROTECTION asks for the comfort factor index; any higher level
        // asks for the personal factor.
        PeigObjectParameter colt = PeigObjectParameter.POMP_USE_PERSONAL_FACTOR;
        if(blev.getLevel()==BrowserVariableVerificationLevel.COMFORT_FACTOR_PROTECTION.getLevel()) colt=PeigObjectParameter.POMP_USE_COMFORT_FACTOR;
        PeigLocalFactorIndex lixc = new PeigLocalFactorIndex();
        lixc = engine.getLocalFactorMain().getLocalFactorIndexByMethod(colt,usSpid);
        // No local factor of the required kind for this scope gives PEIG_RC_ALF.
        if(lixc.getLocalFactorIndex()==Integer.MIN_VALUE)return PeigReturnCode.PEIG_RC_ALF;      
        int lfx1;
        // A comfort factor is resolved through its alternative factor; when that is negative the
        // comfort index itself is used as a personal factor and the substitution flag is set on
        // the utilities.
        if(lixc.getLocalFactorMethodAttribute()==PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
            lfx1=engine.getLocalFactorMain().getCurrentLfRecord().get(lixc.getLocalFactorIndex()).getAlternativeLf();                   
            if(lfx1<0) {
                lfx1=lixc.getLocalFactorIndex();
                lixc.setLocalFactorMethodAttribute((PeigObjectParameter.POMP_USE_PERSONAL_FACTOR));
                engine.getLocalFactorMain().getUtils().setPersonalFactorSubstitutesComfortFactor(true);
            }
        }    
        else lfx1=lixc.getLocalFactorIndex();
        // An index outside the current local factor records throws instead of returning a code.
        if(lfx1>=0 && lfx1<engine.getLocalFactorMain().getCurrentLfRecord().size()) {
            // get personal factor secret    
            PeigLocalFactorExchange lixx = engine.getLocalFactorMain().getUtils().getPersonalFactorSecret(lfx1,engine.getLocalFactorMain().getLocalFactorBufferTime(lfx1));
            // A failure to obtain the factor secret returns its own code without contacting the
            // AIM.
            if(lixx.getReturnCode()==PeigReturnCode.PEIG_RC_OK) {
                lfx = lixx.getLocalFactorSecret();
                lix = lfx1;
            } else return lixx.getReturnCode();
        } else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }
    // send verification
    rx = secondaryVerify(lfx,lix,list, engine,usSpid);
    // At comfort level and above only PEIG_RC_OK passes; any other result becomes PEIG_RC_WLF.
    if(blev.getLevel()>=BrowserVariableVerificationLevel.COMFORT_FACTOR_PROTECTION.getLevel())  {
        if(rx!=PeigReturnCode.PEIG_RC_OK) return PeigReturnCode.PEIG_RC_WLF;
    } else {
        // Between NO_AIM_PROTECTION and COMFORT_FACTOR_PROTECTION only PEIG_RC_ULF counts as
        // success and becomes PEIG_RC_OK; OK, KO or ERR from secondaryVerify all become
        // PEIG_RC_KO.
        if(rx!=PeigReturnCode.PEIG_RC_ULF) return PeigReturnCode.PEIG_RC_KO; 
        else rx=PeigReturnCode.PEIG_RC_OK;
    }        
    // collect the keys returned in the input records
            for(PeigCoreActionRecord det:engine.getAllActionInputRecords()) {
                // Keys are read from every input record of the engine, including those
                // secondaryVerify appended from the secondary core, so keys returned there are
                // found here rather than in list.
                if(det.getObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL && det.getAction()==PeigObjectMethod.POM_DECRYPT_BROWSER_VARIABLES) {
                    for(int y=0;y<det.getParameters().size();y++) {
                        if(det.getParameters().get(y).getParameterName()==PeigObjectParameter.PO_PAR_BROWSER_VARIABLE_KEY) {
                            byte[] key = det.getParameters().get(y).getByteParameterValue();
                            Long keyId = Long.parseLong(new String(det.getParameters().get(y).getCharParameterSecondaryValue()));
                            keys.add(key);
                            keyIds.add(keyId);                         
                        }
                    }
                }                
            }
    // rx is PEIG_RC_OK on every path that reaches this return.
    return rx;
}

/**
 * Verify the user on AIM through a secondary core.
 * @param lfx local factor secret
 * @param lix local factor index
 * @param list action records to send
 * @param engine engine
 * @param spid user ID
 * @return Return Code
 * @throws Exception 
 */
private PeigReturnCode secondaryVerify(byte[] lfx, int lix, List<PeigCoreActionRecord> list, PeigCoreEngine engine,char[] spid) throws Exception {                
    // find correct verify method by SPID
    // lfx - local factors
    // lix - local factor Index    
    PeigCore pc = engine.getLocalFactorMain().newPeigCore();
    // copy the requested variables to the secondary core
    pc.getEngine().getExtObject3().reqSpid=Arrays.clone(engine.getExtObject3().reqSpid);
    // The secondary core gets its own copy of the requested scope and names, so
    // updateBrowserVariable running there can decide through isRequestedVariable which keys to add
    // to its output.
    if(!engine.getExtObject3().reqVariables.isEmpty()) {
        for(String ss: engine.getExtObject3().reqVariables) {
            pc.getEngine().getExtObject3().reqVariables.add(ss);
        }
    }
    byte[] lm = null;
    int tck = Integer.MIN_VALUE;
    // When a local factor is in use, its reference authentication value for this scope is taken
    // from the factor's SP records; the last matching record wins and tck keeps its position.
    if(lix!=Integer.MIN_VALUE) {
        for(int t=0;t<engine.getLocalFactorMain().getCurrentLfRecord().get(lix).getSpRecordList().size();t++) {
            if(Arrays.areEqual(engine.getLocalFactorMain().getCurrentLfRecord().get(lix).getSpRecordList().get(t).getSpid(),spid)) {
                lm = engine.getLocalFactorMain().getCurrentLfRecord().get(lix).getSpRecordList().get(t).getReferenceAuthValue();
                tck = t;
            }
        }
    } // find ID record
    PeigCoreIdRecord rlm = engine.getLocalFactorMain().findRecord(spid);
    // A scope with no ID record throws; a record whose status is not ID_RECORD_STATUS_ON returns
    // PEIG_RC_ULF before contacting the AIM.
    if(rlm==null) throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    if(rlm.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON)return PeigReturnCode.PEIG_RC_ULF;
    byte[] z;
    try {
        if(lix==Integer.MIN_VALUE)  z= null;
        else z = PeigCoreMath.getLocalDecryptMessage(lm,lfx,
            engine.getLocalFactorMain().getLocalSecurityProfile().getAuthVectorLocalEncryptionHmacAlgorithm(),
            engine.getLocalFactorMain().getLocalSecurityProfile().getAuthVectorLocalEncryptionAlgorithm(),
            engine.getLocalFactorMain().getLocalSecurityProfile().getAuthVectorLocalEncryptionKeyLength(),
            engine.getLocalFactorMain().getLocalSecurityProfile().getLocalFactorCoding(),
            engine.getLocalFactorMain().getCurrentLfRecord().get(lix).getLfId().getBytes());
    }
    catch(Exception ex) {
        // If decrypting the reference value fails, a spare value of key length divided by 8 bytes
        // replaces it and the request still goes to the AIM; a key length of 256 gives 32 bytes.
        z = PeigCoreMath.getSpareLocalDecryptMessage(engine.getLocalFactorMain().getLocalSecurityProfile().getAuthVectorLocalEncryptionKeyLength()/8);
    }
    PeigReturnCode rx = PeigReturnCode.PEIG_RC_UNKNOWN;
    try {
        // askAimLF runs against the secondary core's engine, with list as the records to send.
        rx = engine.getLocalFactorMain().getUtils().askAimLF(lix, tck, z, list, pc.getEngine(), null, spid);
    }
    catch(Exception ex) {
        // Only an exception with this exact message propagates; any other leaves rx at
        // PEIG_RC_UNKNOWN, which ends as PEIG_RC_ULF below.
        if("PEIG Core - secondary communication error ".equals(ex.getMessage()))throw ex;
    }
    // if there are some action records in list, add them to core action records
    if(list!=null) {
        for(PeigCoreActionRecord rr:pc.getEngine().getAllActionInputRecords()){
            engine.getAllActionInputRecords().add(rr);
        }
    }
    // OK, KO and ERR pass through unchanged; every other code, UNKNOWN included, is reported as
    // PEIG_RC_ULF.
    if(rx==PeigReturnCode.PEIG_RC_OK) return rx;    
    if(rx==PeigReturnCode.PEIG_RC_KO) return rx;                          
    if(rx==PeigReturnCode.PEIG_RC_ERR) return rx;                          
        else return PeigReturnCode.PEIG_RC_ULF;
}    

private boolean isRequestedVariable(String nn, char[] vs) {
    // The scope must equal the one recorded by readBrowserVariables and the name must be among
    // reqVariables; names are compared as character arrays.
    if(!Arrays.areEqual(reqSpid, vs))return false;
    for(String vn:reqVariables) {
        if(Arrays.areEqual(vn.toCharArray(), nn.toCharArray())) return true;
    }    
    return false;
}

private boolean isBrowserControlWriteEnabled(PeigCoreEngine engine, char[] spid0, String burl) {
    // The control's scope must be the engine's secondary scope when one is set, otherwise its main
    // scope.
    if(engine.getSecSpid()!=null) {
        if(!Arrays.areEqual(spid0, engine.getSecSpid())) return false;
    } else {
        if(!Arrays.areEqual(spid0, engine.getSpid())) return false;        
    }
    // Past that check, the scope's home AIM is accepted outright; any other AIM only when the URL
    // lies in the browser control domain checked with "http".
    if(engine.getLocalFactorMain().isMyHomeAim(spid0))return true;
    if(PeigCoreMath.isInBrowserControlDomain(burl, "http")) return true;
    return false;
}    
    
    
/**
 * Lists the six methods this object handles; any other method returns false.
 */
static boolean isMethodSupported(PeigObjectMethod mx) {
    switch(mx) {
        case  POM_INIT:
        case  POM_READ:
        case  POM_DELETE:
        case  POM_READ_BROWSER_VARIABLES:
        case  POM_WRITE_BROWSER_VARIABLES:
        case  POM_SYNCHRONIZE_BROWSER_VARIABLES:
        return true;
      default:
        break;
    }
    return false;
}

/**
 * True as soon as any input record requests POM_INIT for browser control, whatever its object
 * name.
 */
private boolean isInit(PeigCoreEngine engine) throws Exception  {                
    for(PeigCoreActionRecord task:engine.getAllActionInputRecords()) {
        if(task.getObjectMethod()== PeigObjectMethod.POM_INIT && task.getObjectType()==EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL) {
            return true;
        }
    }
    return false;
}

/**
 * Every profile is accepted: the result is true for any argument.
 */
static boolean verifySecurityProfile(PeigCoreExtObjectProfile px) {
    return true;
}
}
