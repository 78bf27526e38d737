/*
 * Adapts the token's PKCS#11 digest operation to the Bouncy Castle Digest interface. The update
 * calls only buffer bytes in memory, and doFinal sends the whole buffer to the token in one
 * C_Digest pass. The algorithm name, size, mechanism code and mechanism parameter come from the
 * DigestAlgorithm given to the constructor. The Pkcs11 instance and session handle are supplied by
 * the caller and are not opened or closed here.
 */
package ru.norsalia.r77.bk.pkcs11.operator;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.Digest;

import ru.norsalia.r77.bk.exception.Pkcs11Exception;
import ru.norsalia.r77.bk.utils.DigestAlgorithm;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * Класс накапливает входящие данные и вычисляет от них хеш-сумму с помощью токена.
 */
public final class GostDigest implements Digest {
    private final DigestAlgorithm digestAlgorithm;
    private final Pkcs11 pkcs11;
    private final NativeLong session;
    /**
     * Holds every byte passed to update since the last reset, so the whole message stays in memory
     * until doFinal.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public GostDigest(final DigestAlgorithm digestAlgorithm, final Pkcs11 pkcs11, final NativeLong session) {
        this.digestAlgorithm = digestAlgorithm;
        this.pkcs11 = pkcs11;
        this.session = session;
    }

    @Override
    public String getAlgorithmName() {
        return digestAlgorithm.getAlgorithmName();
    }

    @Override
    public int getDigestSize() {
        return digestAlgorithm.getDigestSize();
    }

    @Override
    public void update(final byte in) {
        data.write(in);
    }

    @Override
    public void update(final byte[] in, final int inOff, final int len) {
        data.write(in, inOff, len);
    }

    /**
     * Вычисляет хеш-сумму накопленных данных на токене и сбрасывает их.
     *
     * @param out    массив для хеш-суммы.
     * @param outOff смещение в массиве.
     * @return длина хеш-суммы.
     */
    @Override
    public int doFinal(final byte[] out, final int outOff) {
        final byte[] parameter = digestAlgorithm.getParameter();
        // CK_MECHANISM takes a native pointer and a length, so the parameter bytes are first
        // copied into native memory.
        final Memory memory = new Memory(parameter.length);
        memory.write(0L, parameter, 0, parameter.length);
        final CK_MECHANISM mechanism = new CK_MECHANISM(digestAlgorithm.getPkcsMechanism(), memory, parameter.length);
        // Each return code goes to Pkcs11Exception.throwIfNotOk with a message naming the failed
        // step.
        NativeLong rv = pkcs11.C_DigestInit(session, mechanism);
        Pkcs11Exception.throwIfNotOk("Ошибка инициализации операции хеширования", rv);
        final byte[] bytes = data.toByteArray();
        final NativeLongByReference count = new NativeLongByReference();
        // A null output buffer makes this a size query: the token only writes the digest length
        // into count, following the usual PKCS#11 two-call pattern.
        rv = pkcs11.C_Digest(session, bytes, new NativeLong(bytes.length), null, count);
        Pkcs11Exception.throwIfNotOk("Ошибка хеширования", rv);
        final byte[] digest = new byte[count.getValue().intValue()];
        // The second call fills an array of exactly the reported length, so the result length
        // comes from the token and not from getDigestSize.
        rv = pkcs11.C_Digest(session, bytes, new NativeLong(bytes.length), digest, count);
        Pkcs11Exception.throwIfNotOk("Ошибка хеширования", rv);
        // The out array must have room for digest.length bytes from outOff, for example 32 for the
        // 256-bit variant.
        System.arraycopy(digest, 0, out, outOff, digest.length);
        // Reached only after success, so if any call throws, the buffered data is kept.
        reset();
        return digest.length;
    }

    @Override
    public void reset() {
        data.reset();
    }
}
