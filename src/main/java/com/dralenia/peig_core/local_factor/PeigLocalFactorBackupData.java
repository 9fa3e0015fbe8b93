package com.dralenia.peig_core.local_factor;

import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.Collection;

/**
 * storage object for export/import of PEIG/LF Database
 */
public class PeigLocalFactorBackupData {
    /**
     * Entries keep insertion order and duplicates are allowed; nothing checks whether a hash is
     * already present.
     */
    private Collection<Pair> data = new ArrayList<Pair>();
    private final String id;

    /**
     * Create new PEIG/LF Database User Data record
     *
     * @param userId PEIG id of a user
     */
    public PeigLocalFactorBackupData(String userId) {
        this.id = userId;
    }

    /**
     * Add Users Local Factor record into the PEIG/LF Database backup user data
     *
     * @param value Pair of Database and Hash of Database
     */
    public void add(Pair value) {
        // The Pair is stored as given, so a caller-made Pair can still change its arrays
        // afterwards.
        data.add(value);
    }

    /**
     * Add Users Local Factor record into the PEIG/LF Database backup user data
     *
     * @param hash  Hash of Database
     * @param value Byte array of PeigLocalFactorDatabase
     */
    public void add(byte[] hash, byte[] value) {
        add(new PairImpl(hash, value));
    }

    /**
     * Usual Getter
     *
     * @return Collection of PeigLocalFactorDatabase (two byte arrays Database and Hash of Database)
     */
    public Collection<PeigLocalFactorBackupData.Pair> getData() {
        // Returns the live collection, so adding to or clearing it changes this backup.
        return data;
    }

    /**
     * Usual Getter
     *
     * @return User id of a user
     */
    public String getId() {
        return id;
    }

    /**
     * PeigLocalFactorDatabase item
     */
    public static class PairImpl implements Pair {
        private final byte[] hash;
        private final byte[] value;

        /**
         * Create new PeigLocalFactorDatabase item
         *
         * @param hash  Hash of Database
         * @param value Byte array Database
         */
        public PairImpl(byte[] hash, byte[] value) {
            this.hash = Arrays.clone(hash);
            this.value = Arrays.clone(value);
        }

        /**
         * Usual Getter
         *
         * @return Hash of Database
         */
        @Override
        public byte[] getHash() {
            // Returns the stored array itself, so a caller that writes into it alters this item.
            return hash;
        }

        /**
         * Usual Getter
         *
         * @return Byte array Database
         */
        @Override
        public byte[] getValue() {
            return value;
        }

    }

    /**
     * Interface of PEIG/LF Database record
     */
    public interface Pair {
        /**
         * Getter
         *
         * @return Hash of Database
         */
        public byte[] getHash();

        /**
         * Getter
         *
         * @return Byte array Database
         */
        public byte[] getValue();
    }
}
