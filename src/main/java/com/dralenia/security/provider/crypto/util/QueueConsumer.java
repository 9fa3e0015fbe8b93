package com.dralenia.security.provider.crypto.util;

/**
 * Takes the buffers of a {@link MessageQueue}, one at a time, on the queue's thread.
 */
public interface QueueConsumer {

    void consume(byte[] buffer);
}
