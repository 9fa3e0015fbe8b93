package com.dralenia.peig_core;

import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * A Schnorr key pair on an elliptic curve: the private scalar sk and the public point pk = sk*G.
 */
public class PeigCoreSchnorrKeyPair {

    private BigInteger sk;
    private ECPoint pk;

    public BigInteger getSk() {
        return sk;
    }

    public void setSk(BigInteger sk) {
        this.sk = sk;
    }

    public ECPoint getPk() {
        return pk;
    }

    public void setPk(ECPoint pk) {
        this.pk = pk;
    }
}
