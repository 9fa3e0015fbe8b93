package com.dralenia.peig_core;

import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * The PEIG's Schnorr commitment: the random scalar r and the point T = r*G that is sent.
 */
public class PeigCoreSchnorrPeigCommit {

    private BigInteger r;
    private ECPoint t;

    public BigInteger getR() {
        return r;
    }

    public void setR(BigInteger r) {
        this.r = r;
    }

    public ECPoint getT() {
        return t;
    }

    public void setT(ECPoint t) {
        this.t = t;
    }
}
