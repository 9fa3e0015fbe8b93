package com.dralenia.peig_core;

import java.math.BigInteger;

/**
 * The PEIG's Schnorr proof: the challenge e and the response s = sk - w*e mod order.
 */
public class PeigCoreSchnorrPeigProof {

    private BigInteger e;
    private BigInteger s;

    public BigInteger getE() {
        return e;
    }

    public void setE(BigInteger e) {
        this.e = e;
    }

    public BigInteger getS() {
        return s;
    }

    public void setS(BigInteger s) {
        this.s = s;
    }
}
