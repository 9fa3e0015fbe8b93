package com.dralenia.peig_core.local_factor;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.tools.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Structure stored in LF local data base
 */
public class PeigLocalFactorMemRecord implements Serializable, Mapable {
    /**
     * Changing this value makes stored records unreadable by Java deserialization.
     */
    private static final long serialVersionUID = 4213750748927484450L;
    private int userId;
    private List<PeigLocalFactorBaseRecord> lfRecord = new ArrayList<PeigLocalFactorBaseRecord>();

    private byte[] peigSharedSecret = null;
    /**
     * Long.MIN_VALUE means no shared secret id has been assigned.
     */
    private long peigSharedSecretId = Long.MIN_VALUE;

    /**
     * Transient and left out of map, so temporary factors are never persisted. After Java
     * deserialization this field is null, because field initializers do not run.
     */
    private transient List<PeigLocalFactorTemporaryBaseRecord> tmpLfRecord = new ArrayList<PeigLocalFactorTemporaryBaseRecord>();

    private char[] homeSpid = null;
    private String homeAimR3Url = null;
    private String homeAimGuiUrl = null;
    private char[] replicaAimSpid = null;
    private ReplicaType replicaType = ReplicaType.REPLICA_TYPE_UNKNOWN;

    private List<PeigLocalFactorSecretArchiveRecord> peigSharedSecretArchive = new ArrayList<PeigLocalFactorSecretArchiveRecord>();

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("userId", userId);
        mappedObject.add("lfRecord", lfRecord);
        mappedObject.add("peigSharedSecret", peigSharedSecret);
        mappedObject.add("homeSpid", homeSpid);
        // Stored under the key homeAimUrl rather than the field name, and unmap reads the same
        // key, so both must change together.
        mappedObject.add("homeAimUrl", homeAimR3Url);
        mappedObject.add("homeAimGuiUrl", homeAimGuiUrl);
        mappedObject.add("replicaAimSpid", replicaAimSpid);
        // Stored as its string value and rebuilt with ReplicaType.create in unmap.
        mappedObject.add("replicaType", replicaType.getStringValue());
        mappedObject.add("peigSharedSecretId", peigSharedSecretId);
        // The archive key is written only when the list exists; on reading, the current list
        // serves as the fallback.
        if (peigSharedSecretArchive != null) {
            mappedObject.add("peigSharedSecretArchive", peigSharedSecretArchive);
        }
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        // Each read passes the current field value as its fallback.
        userId = mappedObject.getInt("userId", userId);
        lfRecord = mappedObject.getList("lfRecord", PeigLocalFactorBaseRecord.class, lfRecord);
        peigSharedSecret = mappedObject.getByteArray("peigSharedSecret", peigSharedSecret);
        homeSpid = mappedObject.getCharArray("homeSpid", homeSpid);
        homeAimR3Url = mappedObject.getString("homeAimUrl", homeAimR3Url);
        homeAimGuiUrl = mappedObject.getString("homeAimGuiUrl", homeAimGuiUrl);
        replicaAimSpid = mappedObject.getCharArray("replicaAimSpid", replicaAimSpid);
        replicaType = ReplicaType.create(mappedObject.getString("replicaType", replicaType.getStringValue()));
        userId = mappedObject.getInt("userId", userId);
        peigSharedSecretId = mappedObject.getLong("peigSharedSecretId", peigSharedSecretId);
        peigSharedSecretArchive = mappedObject.getList("peigSharedSecretArchive", PeigLocalFactorSecretArchiveRecord.class, peigSharedSecretArchive);
    }

    /**
     * PEIG internal user ID
     *
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * PEIG internal user ID
     *
     * @param id the userId to set
     */
    public void setUserId(int id) {
        this.userId = id;
    }

    /**
     * LF Record List getter
     *
     * @return LF Record List (by LfIndex)
     */
    public List<PeigLocalFactorBaseRecord> getLFRecord() {
        // Returns the live list, so changes made by callers go into this record.
        return lfRecord;
    }

    /**
     * LF Record List setter
     *
     * @param lfRecord LF Record List (by LfIndex)
     */
    public void setLFRecord(List<PeigLocalFactorBaseRecord> lfRecord) {
        this.lfRecord = lfRecord;
    }

    /**
     * Returns the PEIG shared secret
     *
     * @return Byte array of PEIG User Secret
     */
    public byte[] getPeigSharedSecret() {
        // Returns the stored array itself, so writing into it changes the secret held here.
        return peigSharedSecret;
    }

    /**
     * PEIG User Secret setter
     *
     * @param sharedSecret Byte array of PEIG User Secret
     */
    public void setPeigSharedSecret(final byte[] sharedSecret) {
        this.peigSharedSecret = Arrays.clone(sharedSecret);
    }

    /**
     * List of Users temporary factors
     *
     * @param tmpLfRecord List of temporary factors
     */
    void setTmpLfRecord(List<PeigLocalFactorTemporaryBaseRecord> tmpLfRecord) {
        this.tmpLfRecord = tmpLfRecord;
    }

    /**
     * Getter factors temporary List
     *
     * @return List of temporary factors
     */
    List<PeigLocalFactorTemporaryBaseRecord> getTmpLfRecord() {
        return tmpLfRecord;
    }

    /**
     * Home Provider Id of using user
     */
    char[] getHomeSpid() {
        return homeSpid;
    }

    /**
     * Sets Home Provider Id of using user
     *
     * @param homeSpid Home Provider Id
     */
    public void setHomeSpid(char[] homeSpid) {
        this.homeSpid = Arrays.clone(homeSpid);
    }

    /**
     * Returns Http address of AIM server for user r3 request
     */
    public String getHomeAimR3Url() {
        return homeAimR3Url;
    }

    /**
     * Setter AIM url address
     *
     * @param homeAimR3Url AIM url address
     */
    public void setHomeAimR3Url(String homeAimR3Url) {
        if (homeAimR3Url == null) {
            this.homeAimR3Url = null;
        } else {
            // Keeps null as null and otherwise stores a distinct String object.
            this.homeAimR3Url = new String(homeAimR3Url);
        }
    }

    /**
     * Returns AIM GUI server url
     */
    public String getHomeAimGuiUrl() {
        return homeAimGuiUrl;
    }

    /**
     * AIM GUI server setter
     *
     * @param gui AIM GUI server url
     */
    public void setHomeAimGuiUrl(String gui) {
        if (gui == null) {
            this.homeAimGuiUrl = null;
        } else {
            this.homeAimGuiUrl = new String(gui);
        }
    }

    /**
     * Replica AIM for HomeAIM spid
     */
    char[] getReplicaAimSpid() {
        return replicaAimSpid;
    }

    /**
     * Replica AIM spid setter
     *
     * @param homeSpid Replica AIM spid
     */
    void setReplicaAimSpid(char[] homeSpid) {
        if (homeSpid == null) {
            this.replicaAimSpid = null;
        } else {
            this.replicaAimSpid = Arrays.clone(homeSpid);
        }
    }

    /**
     * Getter REPLICA_TYPE
     */
    ReplicaType getReplicaType() {
        return replicaType;
    }

    /**
     * Replica type setter
     */
    void setReplicaType(ReplicaType replicaType) {
        this.replicaType = replicaType;
    }

    /**
     * Getter Peig sharedSecret id
     */
    public long getPeigSharedSecretId() {
        return peigSharedSecretId;
    }

    public void setPeigSharedSecretId(long id) {
        this.peigSharedSecretId = id;
    }

    /**
     * Archive of previous shared secrets
     */
    List<PeigLocalFactorSecretArchiveRecord> getPeigSharedSecretArchive() {
        // Returns the live archive list, so changes made by callers go into this record.
        return peigSharedSecretArchive;
    }

    /**
     * Adds an item to the shared secret archive
     *
     * @param item archive record
     */
    void addPeigSharedSecretArchiveItem(PeigLocalFactorSecretArchiveRecord item) {
        peigSharedSecretArchive.add(item);
    }

    /**
     * Clear secret archive
     */
    void clearPeigSharedSecretArchive() {
        peigSharedSecretArchive.clear();
    }

}
