package ru.norsalia.r77.bk.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;

import ru.norsalia.r77.bk.exception.Pkcs11Exception;
import ru.norsalia.r77.bk.pkcs11.operator.GostContentSigner;
import ru.norsalia.r77.bk.pkcs11.operator.GostDigest;
import ru.norsalia.r77.bk.pkcs11.operator.GostDigestCalculator;
import ru.norsalia.r77.bk.pkcs11.operator.GostDigestCalculatorProvider;
import ru.norsalia.r77.bk.utils.SignAlgorithm;
import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * Класс, содержащий частые операции с интерфейсом PKCS#11.
 */
public final class Pkcs11Operations {

    /**
     * Массив атрибутов для поиска сертификата ключа проверки электронной подписи на ключевом носителе.
     */
    public static final CK_ATTRIBUTE[] CERTIFICATE_TEMPLATE;
    static {
        // toArray places the structures contiguously in native memory, which the PKCS#11 calls
        // need to read the template as a C array.
        CERTIFICATE_TEMPLATE = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE()
                .toArray(3);
        // Ищем объекты типа CKO_CERTIFICATE.
        CERTIFICATE_TEMPLATE[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_CERTIFICATE);
        // Ищем объекты, хранящиеся на токене (CKA_TOKEN).
        CERTIFICATE_TEMPLATE[1].setAttr(Pkcs11Constants.CKA_TOKEN, true);
        // Ищем сертификаты типа CKC_X_509 (CKA_CERTIFICATE_TYPE).
        CERTIFICATE_TEMPLATE[2].setAttr(Pkcs11Constants.CKA_CERTIFICATE_TYPE, Pkcs11Constants.CKC_X_509);
    }

    /**
     * Экземпляр интерфейса PKCS#11.
     */
    private final Pkcs11 pkcs11;
    /**
     * Идентификатор сессии.
     */
    private final NativeLong session;
    /**
     * Состояние библиотеки PKCS#11.
     */
    private boolean isLibraryInitialized;
    /**
     * Состояние сессии.
     */
    private boolean isSessionOpen;
    /**
     * Состояние пользовательской авторизации во время сессии.
     */
    private boolean isAuthorized;

    /**
     * @param pkcs11 экземпляр интерфейса PKCS#11.
     */
    public Pkcs11Operations(final Pkcs11 pkcs11) {
        this.pkcs11 = pkcs11;
        // The handle stays 0 until openSession writes the real one into this same object, which
        // GostDigest and GostContentSigner also receive.
        this.session = new NativeLong(0L);
    }

    /**
     * Инициализация библиотеки PKCS#11 и установка состояния инициализации в {@code true}.
     */
    public void initializePkcs11Library() {
        // This must precede every other PKCS#11 call. The flag is set only on success, so
        // finalizePkcs11Library can be called unconditionally during cleanup.
        final var rv = pkcs11.C_Initialize(null);
        Pkcs11Exception.throwIfNotOk("Ошибка инициализации библиотеки", rv);
        isLibraryInitialized = true;
    }

    /**
     * Получение всех доступных слотов токенов.
     *
     * @return массив номеров слотов токенов.
     */
    public NativeLong[] getSlotList() {
        // Запрашиваем размер массива слотов токенов.
        final var pulCount = new NativeLongByReference();
        // The first call passes a null buffer and only reports the count. CK_TRUE limits the list
        // to slots with a token present.
        var rv = pkcs11.C_GetSlotList(Pkcs11Constants.CK_TRUE, null, pulCount);
        Pkcs11Exception.throwIfNotOk("Ошибка получения списка зарегистрированных слотов в системе", rv);
        if (pulCount.getValue().intValue() == 0)
            throw new IllegalStateException("Не удалось найти ключевой носитель");
        // Создаем массив со всеми доступными слотами.
        final var slotList = new NativeLong[pulCount.getValue().intValue()];
        // The second call fills an array sized from the first call.
        rv = pkcs11.C_GetSlotList(Pkcs11Constants.CK_TRUE, slotList, pulCount);
        Pkcs11Exception.throwIfNotOk("Ошибка получения списка зарегистрированных слотов в системе", rv);
        if (slotList.length == 0)
            throw new IllegalStateException("Не удалось найти ключевой носитель");
        return slotList;
    }

    /**
     * Получение информации о токене в определенном слоте.
     *
     * @param slot номер слота, в котором находится токен.
     * @return информация о токене.
     */
    public CK_TOKEN_INFO getTokenInfo(final NativeLong slot) {
        final var ckTokenInfo = new CK_TOKEN_INFO();
        var rv = pkcs11.C_GetTokenInfo(slot, ckTokenInfo);
        Pkcs11Exception.throwIfNotOk("Ошибка получения информации о ключевом носителе", rv);
        return ckTokenInfo;
    }

    /**
     * Открытие сессии с токеном.
     *
     * @param slot номер слота, в котором находится токен.
     */
    public void openSession(final NativeLong slot) {
        final var phSession = new NativeLongByReference();
        var rv = pkcs11.C_OpenSession(slot,
                new NativeLong(Pkcs11Constants.CKF_RW_SESSION | Pkcs11Constants.CKF_SERIAL_SESSION),
                null, null, phSession);
        Pkcs11Exception.throwIfNotOk("Ошибка открытия сессии", rv);
        // The handle is written into the existing final object rather than replacing it, so
        // holders of session see the open handle.
        session.setValue(phSession.getValue().longValue());
        isSessionOpen = true;
    }

    /**
     * Авторизация пользователя (владельца токена).
     *
     * @param customPinCode пин-код с ключевого носителя.
     */
    public void login(final byte[] customPinCode) {
        var rv = pkcs11.C_Login(session, new NativeLong(Pkcs11Constants.CKU_USER), customPinCode,
                new NativeLong(customPinCode.length));
        // The PIN is passed with an explicit length and needs no terminator. isAuthorized is set
        // only after success, so logout skips C_Logout when login failed.
        Pkcs11Exception.throwIfNotOk("Ошибка авторизации", rv);
        isAuthorized = true;
    }

    /**
     * Поиск определенных объектов на токене.
     *
     * @param template шаблон для поиска объектов на токене.
     * @return массив номеров объектов.
     */
    public NativeLong[] findObjects(final CK_ATTRIBUTE[] template) {
        // Init, Find and Final must run in this order on one session; another search cannot start
        // until Final closes this one.
        var rv = pkcs11.C_FindObjectsInit(session, template, new NativeLong(template.length));
        Pkcs11Exception.throwIfNotOk("Ошибка инициализации поиска объектов", rv);
        // At most 128 handles are collected by a single C_FindObjects call, and further matches
        // are not returned.
        final var handles = new NativeLong[128];
        final var pulCount = new NativeLongByReference();
        rv = pkcs11.C_FindObjects(session, handles, new NativeLong(handles.length), pulCount);
        Pkcs11Exception.throwIfNotOk("Ошибка поиска объектов", rv);
        rv = pkcs11.C_FindObjectsFinal(session);
        Pkcs11Exception.throwIfNotOk("Ошибка завершения поиска объектов", rv);
        // The array is trimmed to the count the token reported. An empty result throws, so callers
        // may index [0] directly.
        final var objects = Arrays.copyOf(handles, pulCount.getValue().intValue());
        if (objects.length < 1)
            throw new IllegalStateException("Не удалось найти объекты на ключевом носителе");
        return objects;
    }

    /**
     * Получение значений указанных атрибутов.
     *
     * @param object     идентификатор объекта на токене.
     * @param attributes массив атрибутов, значения которых необходимо получить.
     */
    public void getAttributeValue(final NativeLong object, final CK_ATTRIBUTE[] attributes) {
        // The first pass, with null pValue, only fills ulValueLen for each attribute.
        var rv = pkcs11.C_GetAttributeValue(session, object, attributes, new NativeLong(attributes.length));
        Pkcs11Exception.throwIfNotOk("Ошибка получения значений атрибутов", rv);
        // Выделяем память нужного размера под получение значений атрибутов.
        for (CK_ATTRIBUTE attr : attributes)
            attr.pValue = new Memory(attr.ulValueLen.intValue());
        // The second pass copies values into buffers sized by the first. JNA's Memory rejects size
        // 0, so an attribute with an empty value throws before this call.
        rv = pkcs11.C_GetAttributeValue(session, object, attributes, new NativeLong(attributes.length));
        Pkcs11Exception.throwIfNotOk("Ошибка получения значений атрибутов", rv);
    }

    /**
     * Получение значения сертификата ключа проверки электронной подписи с ключевого носителя.
     *
     * @param certificate идентификатор сертификата на токене.
     * @return массив байтов, содержащий значение сертификата.
     */
    public byte[] getCertificateValue(final NativeLong certificate) {
        // Создаем шаблон для получения значения указанного сертификата ключа проверки электронной
        // подписи (CKA_VALUE).
        final var certificateValueTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        // The null buffer and length 0 let getAttributeValue learn the size first.
        certificateValueTemplate[0].setAttr(Pkcs11Constants.CKA_VALUE, null, 0L);
        getAttributeValue(certificate, certificateValueTemplate);
        return certificateValueTemplate[0].pValue.getByteArray(0L, certificateValueTemplate[0].ulValueLen.intValue());
    }

    /**
     * Возвращает номер закрытого ключа на токене для предоставленного сертификата ключа проверки электронной подписи.
     *
     * @param certificateValue значение сертификата ключа проверки электронной подписи.
     * @return номер закрытого ключа, связанного с предоставленным сертификатом.
     * @throws CertificateException ошибка при работе с полученным сертификатом.
     */
    public NativeLong findPrivateKeyByCertificateValue(final byte[] certificateValue) throws CertificateException {
        // Получение сертификата из его значения и извлечение значения открытого
        // ключа проверки электронной подписи из сертификата.
        final var cf = CertificateFactory.getInstance("X.509");
        final var certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateValue));

        // SubjectPublicKeyInfo is SEQUENCE { algorithm, subjectPublicKey BIT STRING }, so element
        // 1 holds the key.
        final var spki = ASN1Sequence.getInstance(certificate.getPublicKey().getEncoded());
        final var bitString = (ASN1BitString) spki.getObjectAt(1);
        // The bit string content is parsed as a DER OCTET STRING. A key not wrapped that way makes
        // getInstance throw.
        final var octetString = ASN1OctetString.getInstance(bitString.getOctets());
        final var octets = octetString.getOctets();

        // Поиск на ключевом носителе по значению открытого ключа проверки электронной
        // подписи (CKO_PUBLIC_KEY, CKA_VALUE) и получение идентификатора открытого ключа (CKA_ID).
        final var template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);
        // The public key is matched by CKA_VALUE equal to the raw key bytes.
        template[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PUBLIC_KEY);
        template[1].setAttr(Pkcs11Constants.CKA_VALUE, octets);
        // If several public keys match, the first handle is used.
        final var publicKey = findObjects(template)[0];

        final var publicKeyIdTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        // The size of CKA_ID is queried first, as in getCertificateValue.
        publicKeyIdTemplate[0].setAttr(Pkcs11Constants.CKA_ID, null, 0L);
        getAttributeValue(publicKey, publicKeyIdTemplate);
        // Поиск на ключевом носителе закрытого ключа (CKO_PRIVATE_KEY), соответствующего найденному
        // открытому ключу, по значению его идентификатора.
        final var privateKeyTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);
        privateKeyTemplate[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PRIVATE_KEY);
        // The public key's CKA_ID buffer is reused as the search value, so the private key is
        // found only if the token stores the same CKA_ID on both keys.
        privateKeyTemplate[1].setAttr(publicKeyIdTemplate[0].type, publicKeyIdTemplate[0].pValue,
                publicKeyIdTemplate[0].ulValueLen);
        return findObjects(privateKeyTemplate)[0];
    }

    /**
     * Подпись данных с использованием сертификата ключа проверки электронной подписи.
     *
     * @param data          данные.
     * @param certificate   сертификат ключа проверки электронной подписи.
     * @param signAlgorithm алгоритм подписи, соответствующий алгоритму сертификата ключа
     *                      проверки электронной подписи.
     * @param detached      вычисление отсоединенной подписи.
     * @return подпись в формате CMS.
     * @throws Exception исключение, если в процессе подписи возникли проблемы.
     */
    public byte[] sign(final byte[] data, final Certificate certificate,
                       final SignAlgorithm signAlgorithm, final boolean detached) throws Exception {
        // The key lookup runs on the current session, so openSession must already have succeeded.
        final var privateKey = findPrivateKeyByCertificateValue(certificate.getSignerCertificateValue());
        final X509CertificateHolder x509CertificateHolder = certificate.getHolder();

        // Создание провайдера дайджеста ГОСТ-подписи для обработки сообщений в соответствии с
        // предоставленным сертификатом ключа проверки электронной подписи.
        final Digest digest = new GostDigest(signAlgorithm.getDigestAlgorithm(), pkcs11, session);
        final DigestCalculator digestCalculator = new GostDigestCalculator(digest);
        final DigestCalculatorProvider digestCalculatorProvider = new GostDigestCalculatorProvider(digestCalculator);

        // Создание провайдера ГОСТ для подписи данных с использованием подключенного токена.
        final ContentSigner gostContentSigner = new GostContentSigner(signAlgorithm, digestCalculator, pkcs11, session, privateKey);

        // Создание генератора информации о подписанте в соответствии с сертификатом ключа проверки
        // электронной подписи.
        final var signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(digestCalculatorProvider);
        var signerInfo = signerInfoGeneratorBuilder.build(gostContentSigner, x509CertificateHolder);

        // Исключение атрибута CMSAlgorithmProtect из списка подписанных атрибутов.
        final CMSAttributeTableGenerator attributeTableGenerator = signerInfo.getSignedAttributeTableGenerator();
        // The wrapper delegates to the original generator and strips only cmsAlgorithmProtect, so
        // the other default signed attributes are still produced.
        signerInfo = new SignerInfoGenerator(signerInfo,
                parameters -> attributeTableGenerator.getAttributes(parameters).remove(CMSAttributes.cmsAlgorithmProtect),
                signerInfo.getUnsignedAttributeTableGenerator());

        // Назначение ранее созданных провайдеров и сертификата ключа проверки электронной подписи,
        // создание и возвращение подписанного сообщения в формате CMS.
        final var generator = new CMSSignedDataGenerator();
        // The signer certificate is embedded in the resulting CMS structure.
        generator.addCertificate(x509CertificateHolder);
        generator.addSignerInfoGenerator(signerInfo);
        return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
    }

    /**
     * Завершение авторизации пользователя (владельца токена).
     */
    public void logout() {
        // Each teardown step acts only if its setup step succeeded, then resets its flag. Cleanup
        // can therefore call logout, closeSession and finalizePkcs11Library in that order however
        // far setup got.
        if (isAuthorized) {
            final var rv = pkcs11.C_Logout(session);
            Pkcs11Exception.throwIfNotOk("Ошибка завершения авторизации", rv);
            isAuthorized = false;
        }

    }

    /**
     * Закрытие сессии с токеном.
     */
    public void closeSession() {
        // The flag is set only by a successful openSession, so this does nothing if the session
        // never opened.
        if (isSessionOpen) {
            final var rv = pkcs11.C_CloseSession(session);
            Pkcs11Exception.throwIfNotOk("Ошибка закрытия сессии", rv);
            isSessionOpen = false;
        }
    }

    /**
     * Завершение работы с библиотекой PKCS#11.
     */
    public void finalizePkcs11Library() {
        // Cleared only after C_Finalize succeeds; a failed finalize leaves the flag set.
        if (isLibraryInitialized) {
            final var rv = pkcs11.C_Finalize(null);
            Pkcs11Exception.throwIfNotOk("Ошибка завершения работы с библиотекой", rv);
            isLibraryInitialized = false;
        }
    }
}
