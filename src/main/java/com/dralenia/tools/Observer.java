package com.dralenia.tools;

/**
 * Told of the changes of an {@link Observable} that it was added to.
 */
public interface Observer {

    void update(Observable observable, Object arg);
}
