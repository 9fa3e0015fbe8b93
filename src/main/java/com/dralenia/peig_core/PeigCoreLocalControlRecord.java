/*
 * Links one local index to an external object of a stored id record, holding the record, the
 * object's profile index within it and the method to run. PeigCoreLocalServer.addMapIndex fills
 * these in. Until then the defaults are a new PeigCoreIdRecord, index -1, POM_UNKNOWN and a null
 * local index.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.tools.Arrays;

public class PeigCoreLocalControlRecord {
    private PeigCoreIdRecord idRecord;
    private int exObjectIndex;
    private PeigObjectMethod exObjectMethod;
    private char[] localIndex;

    public PeigCoreLocalControlRecord() {
        this.idRecord = new PeigCoreIdRecord();
        this.exObjectIndex = -1;
        this.exObjectMethod = PeigObjectMethod.POM_UNKNOWN;
        this.localIndex = null;
    }

    void setIdRecord(PeigCoreIdRecord idRecord) {
        this.idRecord = idRecord;
    }

    PeigCoreIdRecord getIdRecord() {
        return this.idRecord;
    }

    void setExObjectIndex(int index) {
        this.exObjectIndex = index;
    }

    int getExObjectIndex() {
        return this.exObjectIndex;
    }

    void setExObjectMethod(PeigObjectMethod value) {
        this.exObjectMethod = value;
    }

    PeigObjectMethod getExObjectMethod() {
        return this.exObjectMethod;
    }

    void setLocalIndex(char[] localIndex) {
        this.localIndex = Arrays.clone(localIndex);
    }

    char[] getLocalIndex() {
        return this.localIndex;
    }

    /**
     * Looks up the external object profile at exObjectIndex in the id record and returns its type,
     * so exObjectIndex must first have been set to a real profile index.
     */
    EOPTypeName getExObjectTypeIndex() {
        return this.idRecord.getExtObjectProfile(this.exObjectIndex).getExtObjectType();
    }
}
