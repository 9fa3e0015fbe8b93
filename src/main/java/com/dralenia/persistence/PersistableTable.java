/*
 * Observable base for tables that save themselves to disc. Subclasses supply updateAbs,
 * deleteByAbs, areEqual and getFileName; update and deleteBy wrap them and then call setChange.
 * setChange stamps the time, notifies observers, and writes a serialized snapshot of the whole
 * table on a new thread. The mutators are synchronized on the table, and PersistAction locks the
 * same table, so a snapshot never interleaves with a change.
 */
package com.dralenia.persistence;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.mapping.Mapable;
import com.dralenia.peig.communication.LoginProcessor;
import com.dralenia.tools.Observable;
import com.dralenia.tools.Observer;
import com.dralenia.util.serial.Serializer;

import java.util.Collection;

public abstract class PersistableTable<T> extends Observable implements Table<T>, Mapable {

    private static final String TAG = "PersistableTable";

    /**
     * Must be set through setDisc before the first change; otherwise the write fails inside
     * PersistAction and is only logged.
     */
    protected PeigStoreDisc disc;
    protected LoginProcessor loginProcessor = null;
    private long changeTimestamp = System.currentTimeMillis();

    public void setDisc(PeigStoreDisc disc) {
        this.disc = disc;
    }

    public LoginProcessor getLoginProcessor() {
        return loginProcessor;
    }

    public void setLoginProcessor(LoginProcessor loginProcessor) {
        this.loginProcessor = loginProcessor;
    }

    public synchronized T update(T item) {
        // setChange runs even when the item equals the one it replaces, so every call notifies and
        // persists.
        T oldOne = updateAbs(item);
        setChange();
        return oldOne;
    }

    public synchronized boolean update(Collection<T> items) {
        boolean result = false;
        for (T item : items) {
            T oldOne = updateAbs(item);
            // A change counts when the item is new or areEqual rejects the pair; e.g. one
            // unchanged item plus one new item gives true and a single setChange. An empty
            // collection gives false and writes nothing.
            if (oldOne == null || !areEqual(oldOne, item)) {
                result = true;
            }
        }
        if (result) {
            setChange();
        }
        return result;
    }

    protected abstract boolean areEqual(T item1, T item2);

    protected abstract T updateAbs(T item);

    public synchronized Collection<T> deleteBy(String fieldName, String value) {
        Collection<T> result = deleteByAbs(fieldName, value);
        setChange();
        return result;
    }

    public void addObserver(Observer observer, boolean set) {
        // With set true the observer is called at once with a null argument, so it sees the
        // current state without waiting for a change.
        addObserver(observer);
        if (set) {
            observer.update(this, null);
        }
    }

    public void setChange() {
        this.changeTimestamp = System.currentTimeMillis();
        // Observers are notified before the write starts, and the write runs asynchronously, so
        // callers do not wait for the disc.
        setChanged();
        notifyObservers();
        persist();
    }

    protected void persist() {
        runPersist(new PersistAction());
    }

    protected void runPersist(Runnable runnable) {
        // Each persist starts its own thread; subclasses can override this to run the write
        // elsewhere or synchronously.
        new Thread(runnable).start();
    }

    protected abstract Collection<T> deleteByAbs(String fieldName, String value);

    protected abstract String getFileName();

    protected boolean persistString(String content) {
        // Only a return value of 1 from secureWriteTxtFile counts as success; any other value is
        // reported as false.
        return disc.secureWriteTxtFile(getFileName(), content) == 1;
    }

    /**
     * @return last timestamp when change to data was made
     */
    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    protected class PersistAction implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (PersistableTable.this) {
                    // Serializes the whole table, so each write replaces the file with a full
                    // snapshot.
                    String json = Serializer.serialize(PersistableTable.this);
                    boolean success = persistString(json);
                    Log.d("PersistableTable", "Table persistance ended: success? " + success);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

}
