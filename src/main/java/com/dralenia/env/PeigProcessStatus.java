package com.dralenia.env;

/**
 * State of a running or finished process as the GUI shows it: Working while it runs, Green,
 * Orange or Red when it has ended, KO when it failed.
 */
public enum PeigProcessStatus {
    Working, Green, Orange, Red, KO;
}
