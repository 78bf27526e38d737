/*
 * Unit tests of Certificate on self-signed certificates made on the fly with Bouncy Castle. They
 * cover the display text for an organisation, an individual entrepreneur and a person, validity
 * counted in whole days, and refusal of a truncated encoding. The certificate helper builds a
 * subject from OID and value pairs, creates an EC key pair and signs with SHA256withECDSA, using
 * the same name as subject and issuer.
 */
package ru.norsalia.r77.bk.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateTest {
    /**
     * Subject attribute OIDs that the tests read back through getOgrn and getOgrnip.
     */
    private static final ASN1ObjectIdentifier OGRN = new ASN1ObjectIdentifier("1.2.643.100.1");
    private static final ASN1ObjectIdentifier OGRNIP = new ASN1ObjectIdentifier("1.2.643.100.5");
    /**
     * Taken once when the class loads, so all tests share the same date.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * Сертификат с полями субъекта, попарно OID и значение, действующий с полудня по Москве дня from до
     * полудня дня to.
     */
    private static Certificate certificate(final LocalDate from, final LocalDate to, final Object... subject)
            throws Exception {
        final X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
        // Arguments come in OID and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
        for (int i = 0; i < subject.length; i += 2) {
            name.addRDN((ASN1ObjectIdentifier) subject[i], (String) subject[i + 1]);
        }
        final KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Validity starts and ends at noon in Moscow, for example 2024-03-05 12:00 there, which is
        // 09:00 UTC, so the instant is mid-day on that date in that zone.
        final ZoneId moscow = ZoneId.of("Europe/Moscow");
        return new Certificate(new JcaX509v3CertificateBuilder(name.build(), BigInteger.ONE,
                Date.from(from.atTime(12, 0).atZone(moscow).toInstant()),
                Date.from(to.atTime(12, 0).atZone(moscow).toInstant()), name.build(), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded());
    }

    @Test
    void toStringTellsOrganisationEntrepreneurAndPersonApart() throws Exception {
        final LocalDate from = LocalDate.of(2024, 3, 5);
        // Given name "Иван Петрович" becomes the initials "И.П."; the organisation name and the
        // start date 05.03.24 complete the text.
        final Certificate organisation = certificate(from, TODAY, BCStyle.O, "ООО \"Ромашка\"", OGRN, "1027700132195",
                BCStyle.SURNAME, "Иванов", BCStyle.GIVENNAME, "Иван Петрович");
        assertEquals("1027700132195", organisation.getOgrn());
        assertEquals("ООО \"Ромашка\" Иванов И.П. от 05.03.24", organisation.toString());

        // OGRNIP without an O attribute gives the "ИП" prefix and no OGRN.
        final Certificate entrepreneur = certificate(from, TODAY, OGRNIP, "304500116000157",
                BCStyle.SURNAME, "Петров", BCStyle.GIVENNAME, "Сергей Андреевич");
        assertNull(entrepreneur.getOgrn());
        assertEquals("304500116000157", entrepreneur.getOgrnip());
        assertEquals("ИП Петров С.А. от 05.03.24", entrepreneur.toString());

        final Certificate person = certificate(from, TODAY, BCStyle.SURNAME, "Сидорова", BCStyle.GIVENNAME, "Анна");
        assertEquals("Сидорова А. от 05.03.24", person.toString());
        // A double space between the given names still yields exactly two initials.
        assertEquals("Сидорова А.П. от 05.03.24", certificate(from, TODAY, BCStyle.SURNAME, "Сидорова",
                BCStyle.GIVENNAME, "Анна  Павловна").toString());
        // With no given name, the initials are empty, so the text keeps two spaces between the
        // surname and "от".
        assertEquals("Сидорова  от 05.03.24", certificate(from, TODAY, BCStyle.SURNAME, "Сидорова").toString());
    }

    @Test
    void isValidHoldsFromTheFirstDayThroughTheLastDay() throws Exception {
        // A certificate that runs from today to today counts as valid; one starting tomorrow or
        // ending yesterday does not.
        assertTrue(certificate(TODAY, TODAY).isValid());
        assertFalse(certificate(TODAY.plusDays(1), TODAY.plusDays(2)).isValid());
        assertFalse(certificate(TODAY.minusDays(2), TODAY.minusDays(1)).isValid());
    }

    @Test
    void damagedCertificateIsRefused() throws Exception {
        // Halving the DER encoding cuts its structure, so parsing must fail.
        final byte[] encoded = certificate(TODAY, TODAY).getSignerCertificateValue();
        final IOException exception = assertThrows(IOException.class,
                () -> new Certificate(Arrays.copyOf(encoded, encoded.length / 2)));
        assertEquals("Сертификат поврежден или изменен", exception.getMessage());
    }
}
