/*
 * Keeps a queue of derived bytes and serves them one at a time through InputStream.read. Bytes
 * passed to addBytes or addLong go to messageQueue, which was built with this instance as its
 * consumer. consume turns each buffer into a one-shot seed that carries the buffer's digest. When
 * read runs low, or when 128 seeds are pending, updateSeed hashes the stored global accumulator,
 * the in-memory local accumulator and the pending seeds. The results are a new global value, a new
 * local value and 20 bytes appended to the queue. The global value is kept in prefs under
 * KEY_GLOBAL_ACU, and one shared instance is created lazily through getInstance or initialize.
 */
package com.dralenia.security.provider.crypto;

import com.dralenia.security.provider.crypto.util.AbstractSharedPreferences;
import com.dralenia.security.provider.crypto.util.MessageQueue;
import com.dralenia.security.provider.crypto.util.QueueConsumer;
import com.dralenia.security.provider.crypto.util.SharedPreferences;
import com.dralenia.tools.Arrays;
import com.dralenia.util.ByteQueue;
import com.dralenia.util.EmptyArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class EntropySeed extends InputStream implements QueueConsumer {
    public static final String TAG = "EntropySeed";

    private static final int BYTE_QUEUE_SIZE = 1024;
    /**
     * Holds the derived bytes; read takes them from the front, and updateSeed appends 20 bytes per
     * round.
     */
    private ByteQueue queue = new ByteQueue(BYTE_QUEUE_SIZE);

    /**
     * Accumulator that is saved to prefs on every round, so the next run continues from it.
     */
    private byte[] GLOBAL_ACU;
    public static final String KEY_GLOBAL_ACU = "GLOBAL_ACU";
    /**
     * Accumulator kept only in memory; initSeed resets it.
     */
    private byte[] LOCAL_ACU;

    private static EntropySeed instance;
    private static Object lock;

    private AbstractSharedPreferences prefs;
    private static final String SHARED_FILE = "seed";

    private MessageQueue messageQueue = new MessageQueue(this);
    /**
     * Pending one-shot seeds; updateSeed drains them and re-registers the time and free-memory
     * sources for the next round.
     */
    private ArrayList<BufferSeed> bufferSeeds;

    private OnGlobalUpdateSeedNotifyListener globalUpdateSeedNotifyListener;

    private static final int SEED_SIZE = 128;

    private static final int DIGEST_SIZE = 20;

    /**
     * Lazy creation is synchronized on the class. The prefs argument is used only when the instance is
     * first created.
     */
    public static EntropySeed getInstance() {
        return getInstance(new SharedPreferences());
    }

    public synchronized static EntropySeed getInstance(AbstractSharedPreferences prefs) {
        if (instance == null) {
            instance = new EntropySeed(prefs);
        }
        return instance;
    }

    public void setSharedPreferences(AbstractSharedPreferences prefs) {
        // A null argument is replaced by a new SharedPreferences; initSeed then reloads the global
        // accumulator from the new store and resets the local one.
        if(prefs == null) {
            prefs = new SharedPreferences();
        }
        this.prefs = prefs;
        initSeed();
    }

    public AbstractSharedPreferences getSharedPreferences() {
        return prefs;
    }

    public void setGlobalUpdateSeedNotifyListener(OnGlobalUpdateSeedNotifyListener globalUpdateSeedNotifyListener) {
        this.globalUpdateSeedNotifyListener = globalUpdateSeedNotifyListener;
    }

    /**
     * Add {@link OnUpdateSeedListener}.
     *
     * @param updSeedListener {@link OnUpdateSeedListener}
     */
    public void addUpdateSeedListener(OnUpdateSeedListener updSeedListener) {
        BufferSeed bufferSeed = new BufferSeed();
        bufferSeed.listener = updSeedListener;
        bufferSeeds.add(bufferSeed);
    }

    private EntropySeed(AbstractSharedPreferences prefs) {
        // Seeds are added in the order: queue consumer, seed list, accumulators, then the two
        // local sources.
        messageQueue.start();
        bufferSeeds = new ArrayList<>();
        this.prefs = prefs;
        initSeed();
        addLocalSeeds();
    }

    private void addLocalSeeds() {
        addUpdateSeedListener(new CurrentTimeMillisUpdateSeed());
        addUpdateSeedListener(new RuntimeFreeMemoryUpdateSeed());

    }

    private void initSeed() {
        GLOBAL_ACU = prefs.getBytes(KEY_GLOBAL_ACU, null);
        // With nothing stored, a clone of EmptyArray.EMPTY_BYTES is saved and committed, so later
        // calls find a stored value.
        if (GLOBAL_ACU == null) {
            GLOBAL_ACU = Arrays.clone(EmptyArray.EMPTY_BYTES);
            prefs.putBytes(KEY_GLOBAL_ACU, GLOBAL_ACU);
            prefs.commit();
        }
        LOCAL_ACU = Arrays.clone(EmptyArray.EMPTY_BYTES);
    }

    /**
     * Read {@code int} of byte from entropy queue.
     * If queue holds fewer than {@link #DIGEST_SIZE} bytes, expand entropy seed by calling
     * {@link #updateSeed()}
     *
     * @throws IOException
     */
    public synchronized int read() throws IOException {
        if (queue.size() < DIGEST_SIZE) {
            updateSeed();
        }
        // updateSeed appends 20 bytes, so after a round the queue is not empty; e.g. 5 queued
        // bytes become 25 before one is taken.
        if (queue.size() == 0) {
            updateSeed();
            return read();
        }
        byte b = queue.getFront();
        // Masking maps a byte such as -1 to 255, keeping results in 0..255 so -1 never looks like
        // end of stream.
        return b & 0xFF;
    }

    private void update(byte[] newEntropy) {
        for (byte b : newEntropy) {
            queue.insert(b);
        }
    }

    /**
     * Update {@link #queue} by bytes generated from {@link #bufferSeeds}.
     * Raw entropy is {@link #GLOBAL_ACU} first, next {@link #LOCAL_ACU}
     * and then the updated bufferSeeds.
     *
     * Each seed listener is used one-time only; seeds without a listener
     * are released afterwards.
     */
    private void updateSeed() {
        ArrayList<BufferSeed> currentBufferSeeds = new ArrayList<>(bufferSeeds);
        // The list is snapshotted and cleared first, so seeds added during the round wait for the
        // next one.
        bufferSeeds.clear();

        ArrayList<BufferSeed> updatedSeeds = synchronizeUpdateSeed(currentBufferSeeds);
        // Re-registers fresh time and memory sources, because each source is used once and then
        // loses its listener.
        addLocalSeeds();

        byte[] joinedSeeds = concatenateByteArrays(0, updatedSeeds.size(), updatedSeeds);

        // Concatenation order is global accumulator, then local accumulator, then each seed's
        // 20-byte buffer in list order.
        byte[] rawEntropy = Arrays.concatenateByteArrays(GLOBAL_ACU, Arrays.concatenateByteArrays(LOCAL_ACU, joinedSeeds));

        // The prefixes 1, 2 and 3 give three different digests from the same raw input, each
        // copied to DIGEST_SIZE (20) bytes.
        byte[] newGlobalAcu = Arrays.copyOf(SHA256Impl.encode(Arrays.concatenateByteArrays(new byte[] { 1 }, rawEntropy)), DIGEST_SIZE);
        byte[] newLocalAcu  = Arrays.copyOf(SHA256Impl.encode(Arrays.concatenateByteArrays(new byte[] { 2 }, rawEntropy)), DIGEST_SIZE);
        byte[] entropy      = Arrays.copyOf(SHA256Impl.encode(Arrays.concatenateByteArrays(new byte[] { 3 }, rawEntropy)), DIGEST_SIZE);

        // The new global value is committed before it replaces the in-memory one.
        prefs.putBytes(KEY_GLOBAL_ACU, newGlobalAcu);
        prefs.commit();

        GLOBAL_ACU = newGlobalAcu;
        LOCAL_ACU   = newLocalAcu;

        if (globalUpdateSeedNotifyListener != null) {
            globalUpdateSeedNotifyListener.notifyUpdate(entropy);
        }

        update(entropy);

        // Every seed returned by synchronizeUpdateSeed has a null listener, so none is carried
        // back into bufferSeeds.
        updatedSeeds = releaseUnusedSeed(updatedSeeds);
        bufferSeeds.addAll(updatedSeeds);
    }

    private byte[] concatenateByteArrays(int start, int length, ArrayList<BufferSeed> byteArrays) {
        byte[] joinedArray = new byte[0];
        // Joins the buffers in positions from start up to length; e.g. start 0, length 3 with
        // 20-byte buffers gives 60 bytes.
        if (length == 0) {
            return joinedArray;
        }
        joinedArray = byteArrays.get(start).toByteArray();
        for (int i = start + 1; i < length; i++) {
            joinedArray = Arrays.concatenateByteArrays(joinedArray, byteArrays.get(i).toByteArray());
        }

        return joinedArray;
    }

    private ArrayList<BufferSeed> releaseUnusedSeed(ArrayList<BufferSeed> crawSeeds) {
        ArrayList<BufferSeed> removedSeeds = new ArrayList<>();
        for (BufferSeed buffSeed : crawSeeds) {
            if (buffSeed.listener == null) {
                removedSeeds.add(buffSeed);
            }
        }
        crawSeeds.removeAll(removedSeeds);
        return crawSeeds;
    }

    private void _lock() {
        setLock(new Object());
    }

    private void _unlock() {
        setLock(null);
    }

    private boolean _isLocked() {
        return lock != null;
    }

    private static void setLock(Object lock) {
        EntropySeed.lock = lock;
    }

    private synchronized ArrayList<BufferSeed> synchronizeUpdateSeed(ArrayList<BufferSeed> buffSeeds) {
        ArrayList<BufferSeed> increasedCrawSeeds = new ArrayList<>();
        ArrayList<BufferSeed> buffers = new ArrayList<>(buffSeeds);
        // At most SEED_SIZE (128) seeds are run per round, and null entries are skipped.
        int crawLimit = Math.min(buffers.size(), SEED_SIZE);
        for (int i = 0; i < crawLimit; i++) {
            BufferSeed b = buffers.get(i);
            if (b == null) {
                continue;
            }
            b.updateSeed();
            increasedCrawSeeds.add(b);
        }
        return increasedCrawSeeds;
    }

    public synchronized static void initialize() {
        initialize(new SharedPreferences());
    }

    public synchronized static void initialize(AbstractSharedPreferences prefs) {
        if (instance == null) {
            instance = new EntropySeed(prefs);
        }
    }

    /**
     * Converts the number to bytes and feeds it through the same queue as addBytes.
     */
    public static void addLong(long number) {
        byte[] numberAsBytes = Arrays.longToBytes(number);
        addBytesInThread(numberAsBytes);
    }

    public static void addBytes(byte[] buffer) {
        addBytesInThread(buffer);
    }

    private static void addBytesInThread(byte[] buffer) {
        // Creates the shared instance with default SharedPreferences if it does not exist yet.
        EntropySeed.getInstance().messageQueue.putMessage(buffer);
    }

    /**
     * @return copy of actual entropy queue
     */
    public static byte[] getSeed() {
        ByteQueue queueCopy = new ByteQueue(getInstance().queue);
        return queueCopy.toByteArray();
    }

    @Override
    public synchronized void consume(byte[] buffer) {
        // Below 128 pending seeds, the buffer and its digest become a new seed; at the limit, the
        // pending seeds are folded into the queue through updateSeed.
        if (bufferSeeds.size() < SEED_SIZE) {
            byte[] buffSha256 = calcSha256(buffer);
            BufferSeedUpdateSeed updateSeed = new BufferSeedUpdateSeed(buffer, buffSha256);
            addUpdateSeedListener(updateSeed);
        } else {
            updateSeed();
        }
    }

    private static byte[] calcSha256(byte[] buffer) {
        return SHA256Impl.encode(buffer);
    }

    /**
     * Source of bytes used to update the seed.
     */
    public static interface OnUpdateSeedListener {
        byte[] onUpdate();
    }

    /**
     * Notified with each newly generated seed buffer.
     */
    public static interface OnGlobalUpdateSeedNotifyListener {
        void notifyUpdate(byte[] buffer);
    }

    /**
     * Pairs one source with the 20-byte buffer it produced; updateSeed drops the listener after
     * one use.
     */
    private class BufferSeed {
        byte[] buffer = Arrays.clone(EmptyArray.EMPTY_BYTES);
        OnUpdateSeedListener listener;

        public byte[] toByteArray() {
            return buffer;
        }

        public void updateSeed() {
            if (listener != null) {
                byte[] updateSeed;
                // Buffers from consume use their digest computed in advance; the output of other
                // sources is hashed here.
                if (listener instanceof BufferSeedUpdateSeed) {
                    BufferSeedUpdateSeed bufferSeedUpdateSeed = (BufferSeedUpdateSeed) listener;
                    updateSeed = bufferSeedUpdateSeed.onUpdateSha();
                    listener = null;
                } else {
                    updateSeed = listener.onUpdate();
                    listener = null;
                    updateSeed = calcSha256(updateSeed);
                }
                // Each new 20-byte buffer is also passed to the global notify listener, if one is
                // set.
                buffer = Arrays.copyOf(updateSeed, DIGEST_SIZE);
                if (globalUpdateSeedNotifyListener != null) {
                    globalUpdateSeedNotifyListener.notifyUpdate(buffer);
                }
            } else {
                // A seed without a listener contributes an empty buffer to the join.
                buffer = new byte[0];
            }
        }
    }

    /**
     * Update seed holding a raw buffer together with its precomputed SHA-256 digest.
     */
    public final static class BufferSeedUpdateSeed implements OnUpdateSeedListener {
        private byte[] buff;
        private byte[] buffSha = null;

        public BufferSeedUpdateSeed(byte[] buff, byte[] buffSha) {
            this.buff = buff;
            this.buffSha = buffSha;
        }

        @Override
        public byte[] onUpdate() {
            return buff;
        }

        private byte[] onUpdateSha() {
            return buffSha;
        }

    }

    private class CurrentTimeMillisUpdateSeed implements OnUpdateSeedListener {
        private long cnt = 1;
        @Override
        public byte[] onUpdate() {
            // The time is multiplied by a per-instance counter that starts at 1 and rises with
            // each call.
            return Arrays.longToBytes(cnt++ * System.currentTimeMillis());
        }

    }

    private class RuntimeFreeMemoryUpdateSeed implements OnUpdateSeedListener {

        @Override
        public byte[] onUpdate() {
            return Arrays.longToBytes(Runtime.getRuntime().freeMemory());
        }
    }

}
