/*
 * Declares a resettable, cloneable digest: feed bytes through the update overloads, then call
 * digest().
 */
package com.dralenia.security.provider.crypto;

/**
 * Message digest operations.
 */
public interface IMessageDigest extends Cloneable {

    byte[] digest();

    String name();

    void reset();

    int blockSize();

    int hashSize();

    void update(byte input);

    void update(byte[] input);

    void update(byte[] input, int offset, int len);

}
