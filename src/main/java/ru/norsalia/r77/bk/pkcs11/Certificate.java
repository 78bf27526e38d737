package ru.norsalia.r77.bk.pkcs11;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Представление сертификата ключа проверки электронной подписи.
 */
public final class Certificate {

    /**
     * Значение сертификата ключа проверки электронной подписи.
     */
    private final byte[] signerCertificateValue;
    /**
     * Представление сертификата ключа проверки электронной подписи в формате {@code org.bouncycastle}.
     */
    private X509CertificateHolder holder;
    /**
     * Полное наименование организации из сертификата.
     */
    private String organizationName;
    /**
     * ОГРН организации.
     */
    private String ogrn;
    /**
     * ОГРН ИП.
     */
    private String ogrnip;
    /**
     * Фамилия пользователя.
     */
    private String surname;
    /**
     * Имя и отчество пользователя.
     */
    private String givenName;
    /**
     * Дата начала действия сертификата ключа проверки электронной подписи.
     */
    private LocalDate startDate;
    /**
     * Дата окончания действия сертификата ключа проверки электронной подписи.
     */
    private LocalDate endDate;

    /**
     * Пустой конструктор для создания прототипа для вывода в UI.
     */
    private Certificate() {
        // The prototype has no encoded form. An empty array keeps equals and hashCode working, and
        // it makes all prototypes equal to each other.
        signerCertificateValue = new byte[0];
    }

    /**
     * @param signerCertificateValue значение сертификата ключа проверки электронной подписи.
     * @throws IOException исключение, если сертификат поврежден или изменен.
     */
    public Certificate(byte[] signerCertificateValue) throws IOException {
        this.signerCertificateValue = signerCertificateValue;
        try {
            // A malformed or altered encoding fails here, and the catch below replaces the
            // parser's message with a fixed one.
            holder = new X509CertificateHolder(signerCertificateValue);

            organizationName = getValue(holder.getSubject(), BCStyle.O);
            // This OID fills ogrn and is absent for individuals, which is how toString tells an
            // organization from a person.
            ogrn = getValue(holder.getSubject(), new ASN1ObjectIdentifier("1.2.643.100.1").intern());
            ogrnip = getValue(holder.getSubject(), new ASN1ObjectIdentifier("1.2.643.100.5").intern());
            surname = getValue(holder.getSubject(), BCStyle.SURNAME);
            givenName = getValue(holder.getSubject(), BCStyle.GIVENNAME);

            startDate = convertDateToLocalDate(holder.getNotBefore());
            endDate = convertDateToLocalDate(holder.getNotAfter());
        } catch (IOException e) {
            throw new IOException("Сертификат поврежден или изменен");
        }
    }

    /**
     * Получает строковое значение OID, которое может не содержаться в сертификате.
     *
     * @param x500Name поле {@code subject} в сертификате ключа проверки электронной подписи.
     * @param oid      OID.
     * @return значение или {@code null}, если значение не найдено.
     */
    private String getValue(X500Name x500Name, ASN1ObjectIdentifier oid) {
        // Null both when the attribute is missing and when it occurs more than once, so a repeated
        // attribute reads as absent.
        RDN[] rdns = x500Name.getRDNs(oid);
        if (rdns.length != 1)
            return null;
        // Only the first value of a multi-valued RDN is read. A string is taken as it is, without the
        // escaping of the DN string form ("ООО \"Ромашка\"").
        final ASN1Encodable value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    /**
     * Конвертирует дату из формата {@code java.util.Date} в формат {@code java.time.LocalDate}.
     *
     * @param date дата, преданная JVM.
     * @return локализованная дата.
     */
    private LocalDate convertDateToLocalDate(Date date) {
        // The zone is fixed to Moscow rather than the JVM default. A notAfter of 22:00 UTC is
        // 01:00 the next day at UTC+3, so endDate lands a day later.
        return date.toInstant().atZone(ZoneId.of("Europe/Moscow")).toLocalDate();
    }

    /**
     * Переводит имя пользователя сертификата в инициалы.
     *
     * @return строка с инициалами.
     */
    private String getInitialsGivenName() {
        final var builder = new StringBuilder();
        // "Иван Петрович" gives "И.П."; a missing givenName gives an empty string, and empty parts
        // left by doubled spaces are skipped.
        if (givenName == null)
            return "";
        final var names = givenName.split(" ");
        for (var name : names) {
            if (!name.isEmpty())
                builder.append(name.charAt(0)).append(".");
        }
        return builder.toString();
    }

    /**
     * @return дата начала действия сертификата в формате {@code dd.MM.yy}.
     */
    private String formatDate() {
        return startDate.format(DateTimeFormatter.ofPattern("dd.MM.yy"));
    }

    /**
     * Проверка действительности сертификата.
     *
     * @return {@code true}, если текущая дата находится между началом и окончанием срока действия.
     */
    public boolean isValid() {
        // Day precision with both bounds inclusive. "Today" comes from the JVM default zone, while
        // the bounds were converted in Moscow time.
        final var now = LocalDate.now();
        return (startDate.isEqual(now) || startDate.isBefore(now)) &&
                (endDate.isEqual(now) || endDate.isAfter(now));
    }

    /**
     * @return значение сертификата ключа проверки электронной подписи.
     */
    public byte[] getSignerCertificateValue() {
        // The stored array itself is returned, so changing it also changes equals and hashCode.
        return signerCertificateValue;
    }

    /**
     * @return представление сертификата ключа проверки электронной подписи в формате {@code org.bouncycastle}.
     */
    public X509CertificateHolder getHolder() {
        return holder;
    }

    /**
     * @return полное наименование организации из сертификата.
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * @return ОГРН организации.
     */
    public String getOgrn() {
        return ogrn;
    }

    /**
     * @return ОГРН ИП.
     */
    public String getOgrnip() {
        return ogrnip;
    }

    /**
     * @return фамилия пользователя.
     */
    public String getSurname() {
        return surname;
    }

    /**
     * @return имя и отчество пользователя.
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * @return дата начала действия сертификата ключа проверки электронной подписи.
     */
    public LocalDate getStartDate() {
        return startDate;
    }

    /**
     * @return дата окончания действия сертификата ключа проверки электронной подписи.
     */
    public LocalDate getEndDate() {
        return endDate;
    }

    /**
     * Реализация метода класса {@code java.lang.Object}.
     *
     * @param o объект для сравнения.
     * @return результат сравнения.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Certificate that = (Certificate) o;

        // Identity is the raw encoding only; the parsed fields take no part.
        return Arrays.equals(signerCertificateValue, that.signerCertificateValue);
    }

    /**
     * Реализация метода класса {@code java.lang.Object}.
     *
     * @return hashcode {@code signerCertificateValue}.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(signerCertificateValue);
    }

    /**
     * Реализация метода класса {@code java.lang.Object}.
     *
     * @return текстовое представление сертификата ключа проверки электронной подписи для вывода в UI.
     */
    @Override
    public String toString() {
        // ogrn is tested before ogrnip, so a subject carrying both is shown as an organization.
        // Null organization and surname fields print as "null".
        if (ogrn != null)
            return organizationName + " " + surname + " " + getInitialsGivenName() + " от " + formatDate();
        else if (ogrnip != null)
            return "ИП " + surname + " " + getInitialsGivenName() + " от " + formatDate();
        else
            return surname + " " + getInitialsGivenName() + " от " + formatDate();
    }

    /**
     * Заполняет сертификат фейковыми данными для демонстрации структуры в UI.
     *
     * @return прототип сертификата для UI.
     */
    public static Certificate getPrototypeCertificate() {
        // Only the fields read by toString are filled. holder and endDate stay null, so getHolder
        // returns null and isValid cannot be used on the prototype.
        final var prototype = new Certificate();
        prototype.organizationName = "ООО \"Ромашка-2022\"";
        prototype.ogrn = "0123456789012";
        prototype.surname = "Розочкина";
        prototype.givenName = "Виолетта Гранитовна";
        prototype.startDate = LocalDate.of(2022, Month.OCTOBER, 24);
        return prototype;
    }
}
