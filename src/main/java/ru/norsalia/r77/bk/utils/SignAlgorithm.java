/*
 * Lists the signature algorithms. Each binds the PKCS#11 mechanism code that GostContentSigner
 * passes to C_SignInit, the BouncyCastle AlgorithmIdentifier it reports, and a matching digest
 * algorithm. The 256-bit entry takes its mechanism code from Pkcs11Constants and the 512-bit entry
 * from Pkcs11Tc26Constants.
 */
package ru.norsalia.r77.bk.utils;

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;

/**
 * Алгоритмы электронной подписи.
 */
public enum SignAlgorithm {
    GOSTR3410_2012_256(Pkcs11Constants.CKM_GOSTR3410,
            new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256), DigestAlgorithm.GOSTR3411_2012_256),
    GOSTR3410_2012_512(Pkcs11Tc26Constants.CKM_GOSTR3410_512, new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512),
            DigestAlgorithm.GOSTR3411_2012_512);
    /**
     * Kept as a long and wrapped into a new CK_MECHANISM by GostContentSigner for each signature.
     */
    private final long pkcsMechanism;
    private final AlgorithmIdentifier algorithmIdentifier;
    private final DigestAlgorithm digestAlgorithm;

    SignAlgorithm(final long pkcsMechanism, final AlgorithmIdentifier algorithmIdentifier,
                  final DigestAlgorithm digestAlgorithm) {
        this.pkcsMechanism = pkcsMechanism;
        this.algorithmIdentifier = algorithmIdentifier;
        this.digestAlgorithm = digestAlgorithm;
    }

    public long getPkcsMechanism() {
        return pkcsMechanism;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }
}
