package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigEncodedKeyPair;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

public class PeigCoreIdRecord implements Serializable, Mapable {

    public static final long serialVersionUID = 6303384152749567654L;

    private byte[] uid;
    private byte[] uidp;
    private char[] spid;

    private PeigCoreSecurityProfile sProf = new PeigCoreSecurityProfile();

    private byte[] uidPublicKey;
    private byte[] uidPrivateKey;
    private byte[] spPublicKey;

    /**
     * extData and extProf are parallel lists: entry i of one always belongs with entry i of the
     * other. Every add, remove and replace in this class touches both.
     */
    private java.util.List<PeigCoreExtObjectRecord> extData = new java.util.ArrayList<>();
    private java.util.List<PeigCoreExtObjectProfile> extProf = new java.util.ArrayList<>();

    // rollBack objects
    private java.util.List<PeigCoreExtObjectRecord> rollBackExtData; // rollback buffer for extension object records
    private java.util.List<PeigCoreExtObjectProfile> rollBackExtProf; // rollback buffer for extension object profiles

    /**
     * The setter below changes this value, even though its comment calls it readonly.
     */
    private int index = 0;  // index pointer to SP ID object in list of Peig core

    private PeigCorePeigManagementRecord peigMgmt = new PeigCorePeigManagementRecord();
    private java.util.List<PeigCoreAuthVector> anticopyBuffer = new java.util.ArrayList<>();
    private java.util.List<PeigCoreAuthVector> hwCheckBuffer = new java.util.ArrayList<>();

    private String aimUrl = null;

    private IdRecordStatusType idStatus = IdRecordStatusType.ID_RECORD_STATUS_UNKNOWN; // status on, off

    private java.util.List<PeigCoreAuthVector> offLineBuffer = new java.util.ArrayList<>(); // off-line authentication

    private String offLineLoginName = null; // off-line login name

    private String offLineLoginNumber = null; // off-line login number

    /**
     * Long.MIN_VALUE marks a time stamp that has not been set yet.
     */
    private long birthTimeStamp = Long.MIN_VALUE;   // time of ID creation
    private int swVersion = 0;

    private boolean enforcedHomeAimInitFlag = false;
    private boolean activeHomeAimReplicaSyncFlag = false; // active replica requirement flag
    private long replicaSyncTimeStamp = Long.MIN_VALUE; // time of last replica Synchronization with primary record

    PeigCoreIdRecord newIdRecord() {
        return new PeigCoreIdRecord();
    }

    @Override
    public void map(MappedObject to) {
        to.add("uid", uid);
        to.add("uidp", uidp);
        to.add("spid", MapingUtils.asString(spid));
        to.add("uidPublicKey", uidPublicKey);
        to.add("uidPrivateKey", uidPrivateKey);
        to.add("spPublicKey", spPublicKey);
        to.add("sProf", sProf);
        to.add("extData", extData);
        to.add("extProf", extProf);
        to.add("index", index);
        to.add("peigMgmt", peigMgmt);
        to.add("anticopyBuffer", anticopyBuffer);
        to.add("hwCheckBuffer", hwCheckBuffer);
        to.add("aimUrl", aimUrl);
        to.add("idStatus", idStatus.getValue());
        to.add("offLineBuffer", offLineBuffer);
        to.add("offLineLoginName", offLineLoginName);
        to.add("offLineLoginNumber", offLineLoginNumber);
        to.add("birthTimeStamp", birthTimeStamp);
        to.add("swVersion", swVersion);
        to.add("enforcedHomeAimInitFlag", enforcedHomeAimInitFlag);
        to.add("activeHomeAimReplicaSyncFlag", activeHomeAimReplicaSyncFlag);
        to.add("replicaSyncTimeStamp", replicaSyncTimeStamp);
    }

    @Override
    public void unmap(MappedObject from) {
        // Each field falls back to its current value when the key is absent. idStatus is the
        // exception and falls back to UNKNOWN.
        uid = from.getByteArray("uid", uid);
        uidp = from.getByteArray("uidp", uidp);
        // spid is stored as a string in the map and turned back into a char array here.
        spid = MapingUtils.asCharArray(from.getString("spid", MapingUtils.asString(spid)));
        uidPublicKey = from.getByteArray("uidPublicKey", uidPublicKey);
        uidPrivateKey = from.getByteArray("uidPrivateKey", uidPrivateKey);
        spPublicKey = from.getByteArray("spPublicKey", spPublicKey);
        sProf = from.getObject("sProf", PeigCoreSecurityProfile.class, sProf);
        extData = from.getList("extData", PeigCoreExtObjectRecord.class, extData);
        extProf = from.getList("extProf", PeigCoreExtObjectProfile.class, extProf);
        index = from.getInt("index", index);
        peigMgmt = from.getObject("peigMgmt", PeigCorePeigManagementRecord.class, peigMgmt);
        anticopyBuffer = from.getList("anticopyBuffer", PeigCoreAuthVector.class, anticopyBuffer);
        hwCheckBuffer = from.getList("hwCheckBuffer", PeigCoreAuthVector.class, hwCheckBuffer);
        aimUrl = from.getString("aimUrl", aimUrl);
        idStatus = IdRecordStatusType.create(from.getString("idStatus", IdRecordStatusType.ID_RECORD_STATUS_UNKNOWN.getValue()));
        offLineBuffer = from.getList("offLineBuffer", PeigCoreAuthVector.class, offLineBuffer);
        offLineLoginName = from.getString("offLineLoginName", offLineLoginName);
        offLineLoginNumber = from.getString("offLineLoginNumber", offLineLoginNumber);
        birthTimeStamp = from.getLong("birthTimeStamp", birthTimeStamp);
        swVersion = from.getInt("swVersion", swVersion);
        enforcedHomeAimInitFlag = from.getBoolean("enforcedHomeAimInitFlag", enforcedHomeAimInitFlag);
        activeHomeAimReplicaSyncFlag = from.getBoolean("activeHomeAimReplicaSyncFlag", activeHomeAimReplicaSyncFlag);
        replicaSyncTimeStamp = from.getLong("replicaSyncTimeStamp", replicaSyncTimeStamp);
    }

    void initLACIdRecord(
            PeigCoreSecurityProfile prof,
            byte[] uid,
            char[] spid,
            byte[] spEnPublicKey,
            int index,
            String aimUrl,
            PeigCoreMemory peigIO) throws Exception {

        // sProf is the derived profile, while the uid and keys below are built from the prof
        // argument.
        sProf = PeigCoreMath.getAbsoluteTimeSecurityParameters(prof); // security parameters (absolute time security)

        // prepare identificators
        uidp = PeigCoreMath.getNewUidP(prof, peigIO);
        // The full uid may be longer than the stored one. Only its first getIdentificatorLength()
        // bytes are kept below, so getFullUid must return at least that many.
        byte[] uidT = PeigCoreMath.getFullUid(uidp, uid, prof);
        // Key material depends on the method of the profile passed in. Any method other than
        // AP_4_UKP, AP_5_UKP2 and AP_6_UKP3 throws before uid, spid, index and status are set.
        switch (prof.getMethodIndex()) {
            case AP_4_UKP:
            case AP_5_UKP2:
                // prepare asymetricaly encrypted keys
                PeigEncodedKeyPair keys = PeigCoreMath.getNewEncryptedKeyPair(prof);
                uidPublicKey = keys.getEncodedPublicKey();
                uidPrivateKey = keys.getEncodedPrivateKey();
                // The service provider key is cloned, so later changes to the caller's array do
                // not reach this record.
                spPublicKey = com.dralenia.tools.Arrays.clone(spEnPublicKey);
                break;
            case AP_6_UKP3:
                // prepare asymetricaly encrypted keys
                PeigCoreSchnorrKeyPair pKeys = PeigCoreMath.genKeyPair(prof);
                uidPublicKey = pKeys.getPk().getEncoded(false);
                uidPrivateKey = pKeys.getSk().toByteArray();
                spPublicKey = com.dralenia.tools.Arrays.clone(spEnPublicKey);
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        this.uid = new byte[prof.getIdentificatorLength()];
        for (int i = 0; i < prof.getIdentificatorLength(); i++) {
            this.uid[i] = uidT[i];
        }
        this.spid = com.dralenia.tools.Arrays.clone(spid);
        this.index = index;
        if (aimUrl == null) {
            this.aimUrl = null;
        } else {
            this.aimUrl = new String(aimUrl);
        }
        // A record becomes ON only after the keys and identifiers above have been set up without
        // error.
        idStatus = IdRecordStatusType.ID_RECORD_STATUS_ON;
        PeigCoreSystemIO io = PeigCoreSystemIO.getInstance();
        // Birth time is stored in UTC milliseconds, replacing the Long.MIN_VALUE that marks it as
        // unset.
        birthTimeStamp = io.getUtcCurrentTimeMillis();
    }

    /**
     * Removes the replica factor as well as the record and marks it REMOVED. The Only variant
     * skips the replica step, and the Tmp variants mark TMP_REMOVED and also clean the stored
     * private key.
     */
    public void deleteIdRecord(PeigLocalFactorMain lf) throws Exception {
        // The uid array is zeroed in place, so any caller holding the array from getUid sees zeros
        // too.
        if (uid != null) {
            for (int i = 0; i < uid.length; i++) {
                uid[i] = 0x00;
            }
        }
        idStatus = IdRecordStatusType.ID_RECORD_STATUS_REMOVED;
        lf.getControl().removeMyReplicaFactor(this.getSpid(), uid, false);
        // Memory must report exactly one refreshed record. Any other count throws, after the
        // status has already been changed on this object.
        if (lf.getEngine().getPeigCore().getMemory().refreshIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    public void deleteIdRecordOnly(PeigLocalFactorMain lf) throws Exception {
        if (uid != null) {
            for (int i = 0; i < uid.length; i++) {
                uid[i] = 0x00;
            }
        }
        idStatus = IdRecordStatusType.ID_RECORD_STATUS_REMOVED;
        if (lf.getEngine().getPeigCore().getMemory().refreshIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    public void deleteTmpIdRecord(PeigLocalFactorMain lf) throws Exception {
        if (uid != null) {
            for (int i = 0; i < uid.length; i++) {
                uid[i] = 0x00;
            }
        }
        idStatus = IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED;
        lf.getControl().removeMyReplicaFactor(this.getSpid(), uid, true);
        if (lf.getEngine().getPeigCore().getMemory().refreshIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Runs after the refresh succeeds, and must also report exactly one record.
        if (lf.getEngine().getPeigCore().getMemory().cleanPrivateKeyInIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
    public void deleteTmpIdRecordOnly(PeigLocalFactorMain lf) throws Exception {
        if (uid != null) {
            for (int i = 0; i < uid.length; i++) {
                uid[i] = 0x00;
            }
        }
        idStatus = IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED;
        if (lf.getEngine().getPeigCore().getMemory().refreshIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        if (lf.getEngine().getPeigCore().getMemory().cleanPrivateKeyInIdRecord(this) != 1) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * The service ids are compared ignoring case. The record's own spid must not be null.
     */
    boolean isSpidEqual(char[] spid) {
        String spid1 = new String(spid);
        String spid2 = new String(this.spid);
        return spid1.equalsIgnoreCase(spid2);
    }

    public char[] getSpid() {
        return spid;
    }

    /**
     * Stores a copy, unlike getSpid, which returns the internal array itself.
     */
    protected void setSpid(char[] spid) {
        this.spid = com.dralenia.tools.Arrays.clone(spid);
    }

    /**
     * Get application fixed virtual identifier as an array of bytes.
     *
     * @return array of bytes (length is defined in security profile)
     */
public byte[] getUid() {
        return uid;
    }

    /**
     * Get private part of virtual identifier array of byte length is defined in
     * security profile
     *
     * @return array of bytes as privet part of virtual identifier
     */
    public byte[] getUidp() {
         return uidp;
    }

    /**
     * Get index pointing to this record in the list of all stored identity
     * profile records
     *
     * @return index of record in list of all stored id. records
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set readonly index pointing to this record in the list of all stored
     * identity profile records
     *
     * @param index of this id. record in list of all stored id. records
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Get service provider public encryption key to be able to encrypt a
     * message for service provider to retrieve it.
     *
     * @return encoded public encryption key of service provider
     */
    public byte[] getSpEnPublicKey() {
        // The key is returned only for supported methods; any other method throws.
        switch (sProf.getMethodIndex()) {
            case AP_4_UKP:
            case AP_5_UKP2:
                return spPublicKey;
            case AP_6_UKP3:
                return spPublicKey;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Get id. holder public encryption key (this should be used for encryption
     * to be able to retrieve encrypted message by this UID).
     *
     * @return encoded public encryption key of id holder
     * @throws java.lang.Exception whenever any exception pops up
     */
    public byte[] getUidEnPublicKey() throws Exception {
        return uidPublicKey;
    }

    /**
     * Get security profile of this id record
     *
     * @return security profile
     */
    public PeigCoreSecurityProfile getSecurityProfile() {
        return sProf;
    }

    /*
     * Add new extension object record in the system Objects are always added at the end of array of extension profiles and structures
     */
    public int addExObjectRecord(
            PeigCoreExtObjectRecord extObject,
            PeigCoreExtObjectProfile extProfile) {
        // Records are always appended as a pair at the end, and the method always returns 1.
        extData.add(extObject); // extension object record
        extProf.add(extProfile); // extension object profile
        return 1;
    }

    /**
     * Delete specified extension object record
     *
     * @param serviceId spid of service id object
     * @param extObjectType specified by extension object type
     * @return return 0 if any fail
     */
    int deleteExtObjectRecord(char[] serviceId, EOPTypeName extObjectType) {
        // A negative index means no matching object, and nothing is removed.
        int extObjectIndex = PeigCoreMath.findExtObject(serviceId, extObjectType, PeigObjectMethod.POM_DELETE, this);
        if (extObjectIndex < 0) {
            return 0;
        }
        extData.remove(extObjectIndex);
        extProf.remove(extObjectIndex);
        return 1;
    }

    /**
     * Delete all extension objects except the management (identity link)
     * object. The previous lists are kept for rollback. All events are
     * cleared.
     *
     * @param engine of peig core we are working in
     * @return always 1
     */
    int deleteAllExtObjectRecords(PeigCoreEngine engine) {
        // rollback for extension objects
        rollBackExtData = extData;
        rollBackExtProf = extProf;

        int mgmtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_IDENTITY_LINK, this);

        extData = new java.util.ArrayList<>();
        extProf = new java.util.ArrayList<>();

        // clear all events
        engine.getPeigCore().getMemory().clearEvents(engine.getIndex());

        // A result of Integer.MAX_VALUE leaves both lists empty. Any other value is used as a
        // position in the saved lists, and only that one pair is carried over.
        if (mgmtIndex == Integer.MAX_VALUE) {
            return 1;
        }

        // The identity link entry is re-added at position 0 of the new lists, so its position may
        // differ from the one it had before.
        extData.add(rollBackExtData.get(mgmtIndex)); // keep only id link (any other eop extensions are dropped)
        extProf.add(rollBackExtProf.get(mgmtIndex));

        return 1;
    }

    /**
     * Rollback all changes in extension objects
     *
     * @return 1 if success 0 if fails
     */
    int rollBackAllExtObjectRecords() {
        // Call only after deleteAllExtObjectRecords has filled the rollback buffers. The saved
        // list objects are put back as they are, not copied.
        extData = rollBackExtData;
        extProf = rollBackExtProf;
        return 1;
    }

    /**
     * roll back management extension objects
     *
     * @return 1 if success 0 if fails
     */
    int rollBackMgmtExtObjectRecords() {
        // Match the management entry by type only, first match wins. An empty or management-free
        // rollback list gives 0 and leaves the current lists unchanged.
        if (rollBackExtProf.isEmpty()) {
            return 0;
        }

        int mgmtIndexRollback = Integer.MAX_VALUE;
        for (int j = 0; j < rollBackExtProf.size(); j++) {
            if (rollBackExtProf.get(j).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
                mgmtIndexRollback = j;
                break;
            }
        }
        if (mgmtIndexRollback == Integer.MAX_VALUE) {
            return 0; // no management extension object in origin ?!? - something is wrong
        }

        // no extension object left - management object is appended
        int lastObjectIndex = getLastExtObjectIndex();
        // An index below 0 means the current list is empty, so the saved management pair is
        // appended as the only entry.
        if (lastObjectIndex < 0) {
            // rollback for extension object - just append
            extData.add(rollBackExtData.get(mgmtIndexRollback));
            extProf.add(rollBackExtProf.get(mgmtIndexRollback));

            return 1;
        }

        int mgmtIndex = Integer.MAX_VALUE;
        for (int j = 0; j < extProf.size(); j++) {
            if (extProf.get(j).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
                mgmtIndex = j;
                break;
            }
        }
        if (mgmtIndex == Integer.MAX_VALUE) {
            return 0; // no management extension object in current list ?!? - something is wrong
        }

        // Otherwise the saved pair replaces the current management entry at its current position
        // in both lists, and the other entries keep their places.
        setExtObjectRecord(rollBackExtData.get(mgmtIndexRollback), mgmtIndex);
        setExtObjectProfile(rollBackExtProf.get(mgmtIndexRollback), mgmtIndex);

        return 1;
    }

    /**
     * Get extension object record for specified record number
     *
     * @param index of record to get
     * @return specified extension object record
     */
    public PeigCoreExtObjectRecord getExtObjectRecord(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0) {
            return null;
        }
        if (index >= extData.size()) {
            return null;
        }
        return extData.get(index);
    }

    /**
     * Get index of last extension object.
     *
     * @return index of last extension object
     */
    public int getLastExtObjectIndex() {
        return extData.size() - 1;
    }

    /**
     * Set extension object record (profile of extension object must be
     * unchanged in this action)
     *
     * @param extObject to set
     * @param index of record in extension object array to be set
     */
    void setExtObjectRecord(PeigCoreExtObjectRecord extObject, int index) {
        extData.set(index, extObject);
    }

    /**
     * copy all extension objects records to specified IdRecord
     *
     * @param idRecord target id record to have all extension object records
     * coppied to
     * @return record after coping extension objects
     */
    PeigCoreIdRecord copyExtObjectRecords(PeigCoreIdRecord idRecord) {
        // An empty source leaves the target lists untouched. Otherwise the target lists are
        // replaced by references to the same element objects, not copies.
        if (extData.isEmpty()) {
            return idRecord;
        }
        idRecord.extData.clear();
        idRecord.extProf.clear();
        for (int i = 0; i < extData.size(); i++) {
            idRecord.extData.add(extData.get(i));
            idRecord.extProf.add(extProf.get(i));
        }
        return idRecord;
    }

    /**
     * Get extension object profile for specified extension object record number
     *
     * @param index of record in extension object array to have profile for
     * @return extension profile object
     */
public PeigCoreExtObjectProfile getExtObjectProfile(int index) {
        // Only the upper bound is checked here.
        if (index >= extProf.size()) {
            return null;
        }
        return extProf.get(index);
    }

    /**
     * Set extension object profile (content of extension object may be unchanged in this action)
     *
     * @param extProfile to be set
     * @param index of already existing record in extension object array to be set
     */
    void setExtObjectProfile(PeigCoreExtObjectProfile extProfile, int index) {
        extProf.set(index, extProfile);
    }

    byte[] doUkpEncryptMessage(byte[] M) throws Exception {
        return PeigCoreMath.doUkpEncryptMessage(M, spPublicKey, sProf);
    }

    byte[] doUkpDecryptMessage(byte[] ECuid) throws Exception {
        return PeigCoreMath.doUkpDecryptMessage(ECuid, uidPrivateKey, sProf);
    }

    byte[] doUkpSign(byte[] M) throws Exception {
        return PeigCoreMath.doUkpSign(M, uidPrivateKey, sProf);
    }

    boolean doUkpVerify(byte[] M, byte[] SPSign) throws Exception {
        return PeigCoreMath.doUkpVerify(M, SPSign, spPublicKey, sProf);
    }

    void setPeigMgmt(PeigCorePeigManagementRecord peigMgmt) {
        this.peigMgmt = peigMgmt;
    }

    PeigCorePeigManagementRecord getPeigMgmt() {
        return peigMgmt;
    }

    void setAnticopyBuffer(java.util.List<PeigCoreAuthVector> anticopyBuffer) {
        this.anticopyBuffer = anticopyBuffer;
    }

public java.util.List<PeigCoreAuthVector> getAnticopyBuffer() {
        return anticopyBuffer;
    }

    void setHwCheckBuffer(java.util.List<PeigCoreAuthVector> hwCheckBuffer) {
        this.hwCheckBuffer = hwCheckBuffer;
    }

    public java.util.List<PeigCoreAuthVector> getHwCheckBuffer() {
        return hwCheckBuffer;
    }

    public String getAimUrl() {
        return aimUrl;
    }

    /**
     * Set AIM Url address string of this PEIG Account.
     *
     * @param aimUrl AIM address
     */
    public void setAimUrl(String aimUrl) {
        this.aimUrl = aimUrl;
    }

    /**
     * Check if referenced AIM string (Url) is not null, and if is different
     * from existing one, replace it with new value.
     *
     * @param aimUrl of already found AIM of this IdRecord
     */
    public void updateAimUrl(String aimUrl) {
        // A null argument keeps the current value. The comparison ignores case, so a URL that
        // differs only in case is not stored.
        if (aimUrl == null) {
            return;
        }
        if (!aimUrl.equalsIgnoreCase(this.aimUrl)) {
            this.aimUrl = new String(aimUrl);
        }
    }

    /**
     * get status of id record
     *
     * @return status of id
     */
    public IdRecordStatusType getIdStatus() {
        return idStatus;
    }

    /**
     * set status of id
     *
     * @param idStatus set as one of id record status types
     */
    public void setIdStatus(IdRecordStatusType idStatus) {
        this.idStatus = idStatus;
    }

    /**
     * get off-line buffer
     *
     * @return off-line buffer as a list of authentication vectors
     */
    public java.util.List<PeigCoreAuthVector> getOffLineBuffer() {
        return offLineBuffer;
    }

    /**
     * set off-line buffer
     *
     * @param offLineBuffer as a list of authentication vectors
     */
    void setOffLineBuffer(java.util.List<PeigCoreAuthVector> offLineBuffer) {
        this.offLineBuffer = offLineBuffer;
    }

    /**
     * get off-line login name stored locally
     *
     * @return offlineLoginName
     */
    String getOffLineLoginName() {
        return offLineLoginName;
    }

    /**
     * set off-line login name stored locally
     *
     * @param offLineLoginName off-line login name
     */
    void setOffLineLoginName(String offLineLoginName) {
        this.offLineLoginName = offLineLoginName;
    }

    /**
     * Get off-line login number
     *
     * @return offLineLoginNumber
     */
    public String getOffLineLoginNumber() {
        return offLineLoginNumber;
    }

    /**
     * Set off-line login number
     *
     * @param offLineLoginNumber off-line login number
     */
    public void setOffLineLoginNumber(String offLineLoginNumber) {
        this.offLineLoginNumber = offLineLoginNumber;
    }

    List<PeigCoreExtObjectProfile> getRollBackExtProf() {
        return rollBackExtProf;
    }

    public void recryptOffLineAuthReference(PeigLocalFactorMain mainFactor, byte[] dKey, byte[] eKey) throws Exception {

        // Algorithm names, key length and coding for the off-line reference are taken from the
        // management extension profile. The same profile is used both to decrypt with dKey and to
        // encrypt with eKey.
        PeigCoreExtObjectProfile peigMgmt = getExtObjectProfile(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, this));

        // find off-line authentication vector
        java.util.List<PeigCoreAuthVector> refList = getOffLineBuffer();
        byte[] offLineRefEn0Safe1 = null;
        for (PeigCoreAuthVector au : refList) {
            if (au.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH) {
                offLineRefEn0Safe1 = com.dralenia.tools.Arrays.clone(au.getAuthValue());
                break;
            }
        }
        // With no off-line auth vector there is nothing to re-encrypt, and the buffer is left as
        // it is.
        if (offLineRefEn0Safe1 == null) {
            return;
        }

        byte[] offLineRef = null;
        try {
            offLineRef = PeigCoreMath.getLocalDecryptMessage(
                    offLineRefEn0Safe1,
                    dKey,
                    peigMgmt.getOffLineReferenceHmacAlgorithmName(),
                    peigMgmt.getOffLineLocalEncryptionAlgorithm(),
                    peigMgmt.getOffLineLocalEncryptionKeyLength(),
                    peigMgmt.getOffLineReferenceCodingName(),
                    PeigCoreEngine.OFFLINE_INIT);
        } catch (Exception e) {
            // If decryption with dKey fails for any reason, a spare value is used instead. Its
            // length is the key length divided by 8, so 256 gives 32.
            offLineRef = PeigCoreMath.getSpareLocalDecryptMessage(peigMgmt.getOffLineLocalEncryptionKeyLength() / 8);
        }

        // refresh reference
        getOffLineBuffer().clear();
        // The loop runs exactly once, so the buffer ends with a single vector whose secondary
        // index is 0.
        for (int i = 0; i < 1; i++) {
            byte[] encTst = PeigCoreMath.getLocalEncryptMessage(
                    offLineRef,
                    eKey,
                    peigMgmt.getOffLineReferenceHmacAlgorithmName(),
                    peigMgmt.getOffLineLocalEncryptionAlgorithm(),
                    peigMgmt.getOffLineLocalEncryptionKeyLength(),
                    peigMgmt.getOffLineReferenceCodingName(),
                    PeigCoreEngine.OFFLINE_INIT);
            PeigCoreAuthVector av = new PeigCoreAuthVector();
            av.setAuthValue(encTst);
            av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
            av.setSecondaryIndex(i);
            getOffLineBuffer().add(av);
        }
    }

    public void eraseOffLineAuthReference() throws Exception {
        // erase reference
        getOffLineBuffer().clear();
    }

    public long getBirthTimeStamp() {
        return birthTimeStamp;
    }

    public void setBirthTimeStamp(long birthTimeStamp) {
        this.birthTimeStamp = birthTimeStamp;
    }

    int getSwVersion() {
        return swVersion;
    }

    void setSwVersion(int swVersion) {
        this.swVersion = swVersion;
    }

    /**
     * Set security profile for this id record.
     *
     * @param sProf to set
     */
public void setsProf(PeigCoreSecurityProfile sProf) {
        this.sProf = sProf;
    }

    public PeigCoreSchnorr_KDF doUkpVerifyKDF(byte[] M, byte[] T_v, BigInteger ch) throws Exception {
        return PeigCoreMath.schnorrSig_KDF(M, T_v, ch, spPublicKey, sProf);
    }

    public boolean doUkpVerifyFINAL(byte[] VN, byte[] M, PeigCoreSchnorr_KDF schnoKDF) throws Exception {
        return PeigCoreMath.schnorrSigVerify(M, schnoKDF.getT_v(), VN, sProf);
    }

    public PeigCoreSchnorrPeigProof doSchnorrPeigProof(byte[] M, BigInteger ch) throws Exception {
        return PeigCoreMath.schnorrPeigProof(M, ch, uidPrivateKey, sProf);
    }

    /**
     * Clears only the field in this object; the stored copy is cleaned through
     * cleanPrivateKeyInIdRecord.
     */
    public void resetPrivateKey() {
        uidPrivateKey = null;
    }

    boolean isEnforcedHomeAimInitFlag() {
        return enforcedHomeAimInitFlag;
    }

    void setEnforcedHomeAimInitFlag(boolean enforcedHomeAimInitFlag) {
        this.enforcedHomeAimInitFlag = enforcedHomeAimInitFlag;
    }

    public boolean isActiveHomeAimReplicaSyncFlag() {
        return activeHomeAimReplicaSyncFlag;
    }

    public void setActiveHomeAimReplicaSyncFlag(boolean activeHomeAimReplicaSyncFlag) {
        this.activeHomeAimReplicaSyncFlag = activeHomeAimReplicaSyncFlag;
    }

    /**
     * 
     * @return mediun stored time stamp of last time primary record sync
     */
    public long getReplicaSyncTimeStamp() {
        return replicaSyncTimeStamp;
    }

    /**
     * 
     * @param replicaSyncTimeStamp set timestamp of last time primary record sync
     */
    public void setReplicaSyncTimeStamp(long replicaSyncTimeStamp) {
        this.replicaSyncTimeStamp = replicaSyncTimeStamp;
    }
}
