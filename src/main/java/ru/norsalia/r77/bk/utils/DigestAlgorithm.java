/*
 * Lists the GOST R 34.11-2012 hash variants. Each one ties together a PKCS#11 mechanism code, the
 * mechanism parameter bytes, a name and the output size in bytes (32 or 64). GostDigest reads all
 * four values.
 */
package ru.norsalia.r77.bk.utils;

import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;

/**
 * Алгоритмы хеширования.
 */
public enum DigestAlgorithm {
    GOSTR3411_2012_256(Pkcs11Tc26Constants.CKM_GOSTR3411_12_256, Constants.ATTR_GOSTR3411_2012_256, "GOST3411-2012-256", 32),
    GOSTR3411_2012_512(Pkcs11Tc26Constants.CKM_GOSTR3411_12_512, Constants.ATTR_GOSTR3411_2012_512, "GOST3411-2012-512", 64);
    private final long pkcsMechanism;
    /**
     * getParameter returns this array itself, so a caller that changes it changes the constant for
     * every later use.
     */
    private final byte[] parameter;
    private final String algorithmName;
    private final int digestSize;

    DigestAlgorithm(final long pkcsMechanism, final byte[] parameter, final String algorithmName,
                    final int digestSize) {
        this.pkcsMechanism = pkcsMechanism;
        this.parameter = parameter;
        this.algorithmName = algorithmName;
        this.digestSize = digestSize;
    }

    public long getPkcsMechanism() {
        return pkcsMechanism;
    }

    public byte[] getParameter() {
        return parameter;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public int getDigestSize() {
        return digestSize;
    }
}
