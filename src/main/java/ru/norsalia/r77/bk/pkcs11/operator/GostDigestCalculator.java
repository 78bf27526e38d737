/*
 * Computes a hash with a supplied BouncyCastle Digest. Bytes written to the stream from
 * getOutputStream are fed into the digest, and getDigest finishes it through DigestOutputStream.
 * The digest and the stream are created once and shared, so one instance serves one hash at a
 * time.
 */
package ru.norsalia.r77.bk.pkcs11.operator;

import java.io.OutputStream;
import java.util.Objects;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Класс предоставляет доступ к выходному потоку, поток заполняется в процессе вычисления хеш-суммы, предоставляет
 * идентификатор алгоритма хеширования и хеш-сумму
 */
public final class GostDigestCalculator implements DigestCalculator {
    private final Digest digest;
    private final DigestOutputStream digestOutputStream;

    public GostDigestCalculator(final Digest digest) {
        this.digest = Objects.requireNonNull(digest);
        this.digestOutputStream = new DigestOutputStream(digest);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        // The identifier is looked up anew on each call from the digest's algorithm name.
        return new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithmName());
    }

    @Override
    public byte[] getDigest() {
        return digestOutputStream.getDigest();
    }

    @Override
    public OutputStream getOutputStream() {
        return digestOutputStream;
    }
}
