package com.dralenia.peig_core;

import org.bouncycastle.math.ec.ECPoint;

/**
 * The result of the Schnorr key derivation: the session key and the point T_v that the signature
 * check uses.
 */
public class PeigCoreSchnorr_KDF {

    private byte[] sessionKey;
    private ECPoint t_v;

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public ECPoint getT_v() {
        return t_v;
    }

    public void setT_v(ECPoint t_v) {
        this.t_v = t_v;
    }
}
