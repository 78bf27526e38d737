/*
 * Signs data with a private key held on a PKCS#11 token, as a BouncyCastle ContentSigner. Content
 * written to getOutputStream goes into the digest calculator. getSignature then takes that hash
 * and passes it to sign, which runs C_SignInit and two C_Sign calls in the given session. The
 * session and key handles arrive ready from the caller, so the session must be open before
 * getSignature is called. All content must be written before that call.
 */
package ru.norsalia.r77.bk.pkcs11.operator;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;

import ru.norsalia.r77.bk.exception.Pkcs11Exception;
import ru.norsalia.r77.bk.utils.SignAlgorithm;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * Класс формирует подпись от входящих данных и предоставляет доступ к результату вычислений.
 */
public final class GostContentSigner implements ContentSigner {
    private final SignAlgorithm signAlgorithm;
    private final DigestCalculator digestCalculator;
    private final Pkcs11 pkcs11;
    private final NativeLong session;
    private final NativeLong privateKey;

    public GostContentSigner(final SignAlgorithm signAlgorithm, final DigestCalculator digestCalculator,
                             final Pkcs11 pkcs11, final NativeLong session, final NativeLong privateKey) {
        this.signAlgorithm = signAlgorithm;
        this.digestCalculator = digestCalculator;
        this.pkcs11 = pkcs11;
        this.session = session;
        this.privateKey = privateKey;
    }

    /**
     * Подписывает данные с помощью токена.
     *
     * @param data Данные.
     * @return Подпись.
     */
    public byte[] sign(final byte[] data) {
        // The mechanism carries no parameters (null pointer, length 0); only its code comes from
        // the chosen algorithm.
        CK_MECHANISM mechanism = new CK_MECHANISM(signAlgorithm.getPkcsMechanism(), Pointer.NULL, 0);
        NativeLong rv = pkcs11.C_SignInit(session, mechanism, privateKey);
        Pkcs11Exception.throwIfNotOk("Ошибка инициализации операции подписи", rv);
        NativeLongByReference count = new NativeLongByReference();
        // With a null output buffer, C_Sign only reports the needed signature length in count, as
        // PKCS#11 specifies, and leaves the operation open for the second call.
        rv = pkcs11.C_Sign(session, data, new NativeLong(data.length), null, count);
        Pkcs11Exception.throwIfNotOk("Ошибка подписи", rv);
        // The buffer is sized from that reported length and then filled by the repeated call with
        // the same data.
        byte[] signature = new byte[count.getValue().intValue()];
        rv = pkcs11.C_Sign(session, data, new NativeLong(data.length), signature, count);
        Pkcs11Exception.throwIfNotOk("Ошибка подписи", rv);
        return signature;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return signAlgorithm.getAlgorithmIdentifier();
    }

    @Override
    public OutputStream getOutputStream() {
        return digestCalculator.getOutputStream();
    }

    @Override
    public byte[] getSignature() {
        try {
            return sign(digestCalculator.getDigest());
        } catch (Pkcs11Exception ex) {
            throw new Pkcs11Exception(ex.getMessage());
        }
    }
}
