package com.dralenia.env;

/**
 * The environment that the PEIG core runs in: the store that keeps its records and the user I/O
 * that it asks for input, confirmations and platform services. PeigApplication builds one from its
 * PeigCoreStore and its user workflow and hands it to every PeigCore.
 */
public class PeigCoreEnv {

    private final PeigCoreStoreEnv store;
    private final PeigCoreIOEnv io;

    public PeigCoreEnv(PeigCoreStoreEnv store, PeigCoreIOEnv io) {
        this.store = store;
        this.io = io;
    }

    public PeigCoreStoreEnv getStore() {
        return store;
    }

    public PeigCoreIOEnv getIO() {
        return io;
    }
}
