package com.dralenia.security.provider.crypto.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that hands each buffer put into the queue to its consumer, in the order they were put.
 * It is a daemon thread, so it never keeps the process alive.
 */
public class MessageQueue extends Thread {

    private final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();
    private final QueueConsumer consumer;

    public MessageQueue(QueueConsumer consumer) {
        super("MessageQueue");
        this.consumer = consumer;
        setDaemon(true);
    }

    public void putMessage(byte[] message) {
        messages.add(message);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] message = messages.take();
                // under the consumer's lock, which the secure random also takes to read the seed
                synchronized (consumer) {
                    consumer.consume(message);
                }
            }
        } catch (InterruptedException e) {
            // the thread ends
        }
    }
}
