package com.dralenia.peig_core.enums;

/**
 * How a synchronization reaches the replicas of a PEIG.
 */
public enum PeigReplicaSynchronization {
    REPLICA_INTERNAL,
    REDUNDANT_BASIC,
    REDUNDANT_EXTENDED,
    HOME_PEIG_MAP;
}
