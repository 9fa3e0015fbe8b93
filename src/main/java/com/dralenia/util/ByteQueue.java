package com.dralenia.util;

/**
 * A first-in first-out queue of bytes with a fixed capacity. When it is full, a new byte pushes
 * out the oldest one.
 */
public class ByteQueue {

    private final byte[] buffer;
    private int head = 0;
    private int size = 0;

    public ByteQueue(int capacity) {
        buffer = new byte[capacity];
    }

    /**
     * A copy holding the same bytes in the same order.
     */
    public ByteQueue(ByteQueue other) {
        synchronized (other) {
            buffer = other.buffer.clone();
            head = other.head;
            size = other.size;
        }
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void insert(byte b) {
        buffer[(head + size) % buffer.length] = b;
        if (size < buffer.length) {
            size++;
        } else {
            head = (head + 1) % buffer.length;
        }
    }

    /**
     * Takes the oldest byte out of the queue; -1 when the queue is empty.
     */
    public synchronized byte getFront() {
        if (size == 0) {
            return -1;
        }
        byte b = buffer[head];
        head = (head + 1) % buffer.length;
        size--;
        return b;
    }

    /**
     * The bytes in the queue, oldest first; the queue is not changed.
     */
    public synchronized byte[] toByteArray() {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = buffer[(head + i) % buffer.length];
        }
        return result;
    }
}
