package com.dralenia.peig_core.local_factor;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.tools.Arrays;

/**
 * Local factor secrets archive record.
 */
public class PeigLocalFactorSecretArchiveRecord implements Mapable {

    // -------------------------------------
    // VARIABLES
    // -------------------------------------
    private byte[] secret = null;
    /**
     * MIN_VALUE means no secret ID has been set.
     */
    private long secretId = Long.MIN_VALUE;

    // -------------------------------------
    // FUNCTIONS
    // -------------------------------------
    /**
     * Get local factor secret
     */
    public byte[] getSecret() {
        // Returns the stored array reference itself, not a new array.
        return secret;
    }

    /**
     * Set local factor secret
     *
     * @param secret local factor secret
     */
    public void setSecret(byte[] secret) {
        this.secret = Arrays.clone(secret);
    }

    /**
     * Get secret ID
     */
    public long getSecretId() {
        return secretId;
    }

    /**
     * Set secret ID
     *
     * @param secretID secret ID
     */
    public void setSecretId(long secretID) {
        this.secretId = secretID;
    }

    @Override
    public void map(MappedObject map) {
        // These keys must match the ones read in unmap.
        map.add("secret", secret);
        map.add("secretId", secretId);
    }

    @Override
    public void unmap(MappedObject map) {
        // The current field values are passed as the fallback argument for each key.
        secret = map.getByteArray("secret", secret);
        secretId = map.getLong("secretId", secretId);

    }

}
