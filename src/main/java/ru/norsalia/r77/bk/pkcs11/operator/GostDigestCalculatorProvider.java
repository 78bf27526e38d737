/*
 * Hands out one fixed DigestCalculator whatever algorithm identifier is requested. Every caller
 * therefore receives the same instance and shares its stream and hash state.
 */
package ru.norsalia.r77.bk.pkcs11.operator;

import java.util.Objects;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;

/**
 * Класс предоставляет хеш-алгоритм
 */
public final class GostDigestCalculatorProvider implements DigestCalculatorProvider {
    private final DigestCalculator digestCalculator;

    public GostDigestCalculatorProvider(final DigestCalculator digestCalculator) {
        this.digestCalculator = Objects.requireNonNull(digestCalculator);
    }

    @Override
    public DigestCalculator get(final AlgorithmIdentifier algorithmIdentifier) {
        return digestCalculator;
    }
}
