package com.dralenia.tools;

import java.util.ArrayList;

/**
 * Keeps a list of observers and tells them of a change: setChanged marks the change and
 * notifyObservers then calls each observer once and clears the mark.
 */
public class Observable {

    private final ArrayList<Observer> observers = new ArrayList<Observer>();
    private boolean changed = false;

    public synchronized void addObserver(Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void notifyObservers() {
        notifyObservers(null);
    }

    /**
     * Does nothing unless setChanged was called since the last notification. Observers are called
     * outside the lock, on a copy of the list.
     */
    public void notifyObservers(Object arg) {
        Observer[] current;
        synchronized (this) {
            if (!changed) {
                return;
            }
            changed = false;
            current = observers.toArray(new Observer[0]);
        }
        for (Observer observer : current) {
            observer.update(this, arg);
        }
    }

    protected synchronized void setChanged() {
        changed = true;
    }
}
