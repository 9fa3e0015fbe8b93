/*
 * Holds the data of one local factor: its ids, display name, technology, its list of per-provider
 * records, an alternative factor index and the time of its last successful verification. map and
 * unmap write and read the same field keys, with unmap also accepting "lfHashHelp" for the
 * internal id. Provider records are found by spid array plus auth vector type, or by spid alone.
 * addSpRecord merges a record into an existing one with the same spid or appends it, and removeRf
 * clears a record's reference fields. Integer.MIN_VALUE and null serve as "unset" markers, which
 * the merge and removal rules test.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.tools.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PeigLocalFactorBaseRecord implements Serializable, Mapable {
    private static final long serialVersionUID = -4334279860309864570L;

    private String lfId;
    private String lfDisplayName;
    private String lfInternalId = null;
    /**
     * Starts as the unknown technology until a setter or unmap assigns one.
     */
    private LocalFactorTechnology localFactorTechnologyIndex = LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
    private List<PeigLocalFactorProviderRecord> spRecord = new ArrayList<PeigLocalFactorProviderRecord>();
    /**
     * Integer.MIN_VALUE means no alternative has been set; the provider-record fields and the
     * index lookup use the same marker.
     */
    private int alternativeLf = Integer.MIN_VALUE; //index of alternative lf (technology)
    /**
     * Long.MIN_VALUE stays here until setSuccessVerificationTime is called or unmap reads a stored
     * value.
     */
    private long successVerificationTime = Long.MIN_VALUE;

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("lfId", lfId);
        mappedObject.add("lfDisplayName", lfDisplayName);
        mappedObject.add("lfInternalId", lfInternalId);
        // The enum is written as its int value, and unmap turns it back with
        // LocalFactorTechnology.create.
        mappedObject.add("localFactorTechnologyIndex", localFactorTechnologyIndex.getIntValue());
        mappedObject.add("spRecord", spRecord);
        mappedObject.add("alternativeLf", alternativeLf);
        mappedObject.add("successVerificationTime", successVerificationTime);
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        // Each read passes the field's current value as the fallback argument, so the defaults set
        // in the field declarations are what is passed for a fresh object.
        lfId = mappedObject.getString("lfId", lfId);
        lfDisplayName = mappedObject.getString("lfDisplayName", lfDisplayName);
        // Fallback is null here rather than the current value, so the "lfHashHelp" key below is
        // consulted only when "lfInternalId" yields null.
        lfInternalId = mappedObject.getString("lfInternalId", null);
        if (lfInternalId == null) {
            lfInternalId = mappedObject.getString("lfHashHelp", null);
        }
        localFactorTechnologyIndex = LocalFactorTechnology.create(mappedObject.getInt("localFactorTechnologyIndex", localFactorTechnologyIndex.getIntValue()));
        spRecord = mappedObject.getList("spRecord", PeigLocalFactorProviderRecord.class, spRecord);
        alternativeLf = mappedObject.getInt("alternativeLf", alternativeLf);
        successVerificationTime = mappedObject.getLong("successVerificationTime", successVerificationTime);
    }

    void setSpRecord(List<PeigLocalFactorProviderRecord> spRecord) {
        this.spRecord = spRecord;
    }

    public List<PeigLocalFactorProviderRecord> getSpRecordList() {
        return spRecord;
    }

    /**
     * Returns the first record whose spid matches and whose auth vector type is the same enum
     * constant, or null when none matches; the empty check gives the same result as the loop.
     */
    public PeigLocalFactorProviderRecord getSpRecordBySpid(char[] providerId, AuthVectorType authVectorType) {
        if (spRecord.isEmpty()) {
            return null;
        }
        for (int i = 0; i < spRecord.size(); ++i) {
            if (Arrays.areEqual(providerId, spRecord.get(i).getSpid()) && spRecord.get(i).getAuthVectorType() == authVectorType) {
                return spRecord.get(i);
            }
        }
        return null;
    }

    /**
     * Same match rule as getSpRecordBySpid but returns the position; Integer.MIN_VALUE means not
     * found, so callers must test for it before passing the result to getSpRecord, removeSpRecord
     * or removeRf.
     */
    public int getSpRecordIndexBySpid(char[] providerId, AuthVectorType authVectorType) {
        if (spRecord.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        for (int i = 0; i < spRecord.size(); ++i) {
            if (Arrays.areEqual(providerId, spRecord.get(i).getSpid()) && spRecord.get(i).getAuthVectorType() == authVectorType) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Matches on spid only, so it is true whenever any record for that provider exists, whatever
     * its auth vector type.
     */
    public boolean isSpRecordBySpid(char[] providerId) {
        if (spRecord.isEmpty()) {
            return false;
        }
        for (int i = 0; i < spRecord.size(); ++i) {
            if (Arrays.areEqual(providerId, spRecord.get(i).getSpid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first record with the same spid is considered, and the auth vector type is not part
     * of the match; when none matches, the given object itself is appended.
     */
    public void addSpRecord(PeigLocalFactorProviderRecord providerRecord, boolean isRecovery) {
        for (PeigLocalFactorProviderRecord spr : spRecord) {

            if (Arrays.areEqual(spr.getSpid(), providerRecord.getSpid())) {
                // An unused slot takes the incoming setup and the pending new reference, but keeps
                // its current reference id and auth value.
                if (spr.getAuthVectorType() == AuthVectorType.AUTH_VECTOR_UNUSED) {
                    spr.setAimUrl(providerRecord.getAimUrl());
                    spr.setAuthVectorType(providerRecord.getAuthVectorType());
                    spr.setExtObjectType(providerRecord.getExtObjectType());
                    spr.setLocalFactorType(providerRecord.getLocalFactorType());
                    spr.setNewReferenceAuthValue(providerRecord.getNewReferenceAuthValue());
                    spr.setNewReferenceId(providerRecord.getNewReferenceId());
                    spr.setNewReferenceTimeStamp(providerRecord.getNewReferenceTimeStamp());
                    spr.setLastLfChangeTimeStamp(providerRecord.getLastLfChangeTimeStamp());
                    spr.setLocalFactorBufferTime(providerRecord.getLocalFactorBufferTime());
                    return;
                } else if (spr.getRevokedRfId() != Integer.MIN_VALUE && spr.getReferenceId() == Integer.MIN_VALUE && spr.getReferenceAuthValue() == null || isRecovery) { //recovery of an old factor after "rollback"
                    spr.setReferenceAuthValue(providerRecord.getReferenceAuthValue());
                    spr.setReferenceId(providerRecord.getReferenceId());
                    spr.setNewReferenceTimeStamp(providerRecord.getNewReferenceTimeStamp());
                    return;
                } else if (spr.getRevokedRfId() != Integer.MIN_VALUE || spr.getReferenceId() != Integer.MIN_VALUE || spr.getNewReferenceId() != Integer.MIN_VALUE || spr.getReferenceAuthValue() != null || spr.getNewReferenceAuthValue() != null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                } else {
                    spr.setAimUrl(providerRecord.getAimUrl());
                    spr.setAuthVectorType(providerRecord.getAuthVectorType());
                    spr.setExtObjectType(providerRecord.getExtObjectType());
                    spr.setLocalFactorType(providerRecord.getLocalFactorType());
                    spr.setReferenceAuthValue(providerRecord.getReferenceAuthValue());
                    spr.setReferenceId(providerRecord.getReferenceId());
                    spr.setNewReferenceAuthValue(providerRecord.getNewReferenceAuthValue());
                    spr.setNewReferenceId(providerRecord.getNewReferenceId());
                    spr.setNewReferenceTimeStamp(providerRecord.getNewReferenceTimeStamp());
                    spr.setLastLfChangeTimeStamp(providerRecord.getLastLfChangeTimeStamp());
                    spr.setLocalFactorBufferTime(providerRecord.getLocalFactorBufferTime());
                    return;
                }
            }
        }
        spRecord.add(providerRecord);
    }

    public PeigLocalFactorProviderRecord getSpRecord(int recordIndex) {
        return spRecord.get(recordIndex);
    }

    /**
     * Removing shifts later records down one place, so positions obtained earlier from
     * getSpRecordIndexBySpid no longer point at the same records.
     */
    public PeigLocalFactorProviderRecord removeSpRecord(int recordIndex) {
        return spRecord.remove(recordIndex);
    }

    void setLfId(String lfId) {
        this.lfId = lfId;
    }

    public String getLfId() {
        return lfId;
    }

    void setLocalFactorTechnologyIndex(LocalFactorTechnology index) {
        localFactorTechnologyIndex = index;
    }

    public LocalFactorTechnology getLocalFactorTechnologyIndex() {
        return localFactorTechnologyIndex;
    }

    public String getLfDisplayName() {
        return lfDisplayName;
    }

    void setLfDisplayName(String lfDisplayName) {
        this.lfDisplayName = lfDisplayName;
    }

    public int getAlternativeLf() {
        return alternativeLf;
    }

    void setAlternativeLf(int alternativeLf) {
        this.alternativeLf = alternativeLf;
    }

    public String getLfInternalId() {
        return lfInternalId;
    }

    void setLfInternalId(String lfPrivateId) {
        this.lfInternalId = lfPrivateId;
    }

    /**
     * Does nothing when the record has no current reference id. With deleteRfLocally true every
     * reference and revoked field is cleared; otherwise the current reference id moves into the
     * revoked id and the given uid is kept, so a later addSpRecord for that spid can restore a
     * reference. For example reference id 7 becomes revoked id 7 with reference id
     * Integer.MIN_VALUE.
     */
    void removeRf(int providerIdIndex, byte[] revokedRfUid, boolean deleteRfLocally) {
        if (spRecord.get(providerIdIndex).getReferenceId() == Integer.MIN_VALUE) {
            return;
        }
        if (deleteRfLocally) {
            spRecord.get(providerIdIndex).setRevokedRfId(Integer.MIN_VALUE); // erase indicator for rollback as well
            spRecord.get(providerIdIndex).setRevokedRfUid(null);
            spRecord.get(providerIdIndex).setReferenceId(Integer.MIN_VALUE);
            spRecord.get(providerIdIndex).setNewReferenceId(Integer.MIN_VALUE);
            spRecord.get(providerIdIndex).setReferenceAuthValue(null);
            spRecord.get(providerIdIndex).setNewReferenceAuthValue(null);
        } else {
            spRecord.get(providerIdIndex).setRevokedRfId(spRecord.get(providerIdIndex).getReferenceId());
            spRecord.get(providerIdIndex).setRevokedRfUid(revokedRfUid);
            spRecord.get(providerIdIndex).setReferenceId(Integer.MIN_VALUE);
            spRecord.get(providerIdIndex).setNewReferenceId(Integer.MIN_VALUE);
            spRecord.get(providerIdIndex).setReferenceAuthValue(null);
            spRecord.get(providerIdIndex).setNewReferenceAuthValue(null);
        }
    }

    /**
     * Returns the timestamp of the last successful verification of this LF
     *
     * @return timestamp of successful verification
     */
    public long getSuccessVerificationTime() {
        return successVerificationTime;
    }

    /**
     * Sets the timestamp of the last successful verification of this LF
     *
     * @param timestamp timestamp of successful verification
     */
    public void setSuccessVerificationTime(long timestamp) {
        // Stored as given and written by map under "successVerificationTime".
        successVerificationTime = timestamp;
    }

}
