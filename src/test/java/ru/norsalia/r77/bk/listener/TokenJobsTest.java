/*
 * End-to-end tests of certificate search and file signing, driven through the Form singleton
 * against emulated tokens in the SIGNER_TOKENS folder. Before all tests, the class reads the
 * rutoken certificate and PIN and runs make-token.sh to build a second token of another model,
 * which is deleted afterwards. Each test starts with two new files, selects RUTOKEN_2_0, runs a
 * search and waits for results. It then presses the sign button and reads the resulting dialog
 * through Ui. The tests check the listing, signatures that Bouncy Castle accepts in both modes,
 * and refusals that leave no signature files.
 */
package ru.norsalia.r77.bk.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norsalia.r77.Ui;
import ru.norsalia.r77.bk.configuration.SoftwareConfiguration;
import ru.norsalia.r77.bk.pkcs11.Certificate;
import ru.norsalia.r77.bk.utils.CryptoToken;
import ru.norsalia.r77.ft.window.main.Form;

/**
 * Поиск сертификатов и подпись файлов на токене, сделанном stubs/make-token.sh в папке SIGNER_TOKENS/rutoken.
 */
class TokenJobsTest {
    /**
     * If SIGNER_TOKENS is not set, Path.of receives null and throws, which fails class
     * initialisation.
     */
    private static final Path TOKENS = Path.of(System.getenv("SIGNER_TOKENS"));
    private static final Path OTHER_MODEL = TOKENS.resolve("other-model");

    private static Certificate certificate;
    private static String pin;

    @TempDir
    private Path directory;
    private File[] files;

    @BeforeAll
    static void makeTokenOfAnotherModel() throws Exception {
        // The test expects the search to return exactly this certificate, compared with equals.
        certificate = new Certificate(Files.readAllBytes(TOKENS.resolve("rutoken/key.der")));
        pin = Files.readString(TOKENS.resolve("rutoken/pin")).trim();
        // The script gets the target folder and a model name; inheritIO shows its output, and exit
        // code 0 is required.
        final Process process = new ProcessBuilder("bash", "stubs/make-token.sh", OTHER_MODEL.toString(), "JaCarta Laser")
                .inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    @AfterAll
    static void removeTokenOfAnotherModel() throws Exception {
        try (final Stream<Path> paths = Files.walk(OTHER_MODEL)) {
            // Reverse order puts deeper paths before their parents, so files are deleted before
            // the folders that hold them; the results of delete are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @BeforeEach
    void chooseTokenAndFiles() throws Exception {
        // @TempDir gives a new folder for each test, so signature files from earlier tests are
        // never present.
        files = new File[]{Files.writeString(directory.resolve("a.txt"), "первый").toFile(),
                Files.writeString(directory.resolve("b.txt"), "второй").toFile()};
        // Files are set directly in the settings, bypassing the file chooser.
        SoftwareConfiguration.getInstance().setFiles(files);
        Form.getInstance().getCryptoTokenComboBox().setSelectedItem(CryptoToken.RUTOKEN_2_0);
        // The wait matters because doClick on a disabled Swing button fires no action.
        Ui.await(() -> Form.getInstance().getCertificateSearchButton().isEnabled());
        // Clearing old items makes the wait below succeed only on results of this search.
        Form.getInstance().getCertificateComboBox().removeAllItems();
        Form.getInstance().getCertificateSearchButton().doClick();
        // Both conditions are needed: the items must have arrived and the button must be enabled
        // again.
        Ui.await(() -> Form.getInstance().getCertificateComboBox().getItemCount() > 0
                && Form.getInstance().getCertificateSearchButton().isEnabled());
    }

    /**
     * Нажатие кнопки подписи и чтение показанного сообщения.
     */
    private static String sign(final String title) {
        Ui.await(() -> Form.getInstance().getFileSignatureButton().isEnabled());
        Form.getInstance().getFileSignatureButton().doClick();
        // closeDialog waits for a dialog with this title, returns its trimmed text and disposes
        // it.
        return Ui.closeDialog(title);
    }

    @Test
    void searchListsTheValidCertificateOfTheTokenModelsOnly() {
        // Exactly one item: the certificate on the other-model token is not listed.
        assertEquals(1, Form.getInstance().getCertificateComboBox().getItemCount());
        final Certificate found = Form.getInstance().getCertificateComboBox().getItemAt(0);
        assertEquals(certificate, found);
        // Expected format: organisation, surname with initials, then "от" and the start date as
        // dd.MM.yy.
        assertEquals("ООО Ромашка Иванов И.П. от " + certificate.getStartDate().format(DateTimeFormatter.ofPattern("dd.MM.yy")),
                found.toString());
    }

    @Test
    void signingWritesSignaturesThatBouncyCastleVerifies() throws Exception {
        Form.getInstance().getPasswordField().setText(pin);
        // Both modes sign the same files; the second pass writes the .sig files again.
        for (final boolean attached : new boolean[]{false, true}) {
            Form.getInstance().getFileSaveMethodCheckBox().setSelected(attached);
            assertEquals("Файлы успешно подписаны", sign("Сообщение"));
            for (final File file : files) {
                final byte[] content = Files.readAllBytes(file.toPath());
                // The .sig files hold Base64 text; the MIME decoder accepts line breaks inside it.
                final byte[] encoded = Base64.getMimeDecoder()
                        .decode(Files.readString(Path.of(file.getPath() + ".sig"), StandardCharsets.US_ASCII));
                // A detached signature needs the file content passed in separately; an attached
                // one carries the content itself.
                final CMSSignedData cms = attached ? new CMSSignedData(encoded)
                        : new CMSSignedData(new CMSProcessableByteArray(content), encoded);
                if (attached) {
                    assertArrayEquals(content, (byte[]) cms.getSignedContent().getContent());
                } else {
                    // Parsed on its own, a detached signature has no signed content.
                    assertNull(new CMSSignedData(encoded).getSignedContent());
                }
                final SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                // Only the first signer is checked, against the public key of the expected
                // certificate.
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(new BouncyCastleProvider()).build(certificate.getHolder())));
            }
        }
    }

    @Test
    void signingRefusesWrongPinNoFileAndNoCertificate() {
        // The appended "0" makes the PIN wrong.
        Form.getInstance().getPasswordField().setText(pin + "0");
        assertTrue(sign("Ошибка").startsWith("Ошибка авторизации"));
        Form.getInstance().getPasswordField().setText(pin);
        // With no files, the sign button reports "Файл не выбран".
        SoftwareConfiguration.getInstance().setFiles(null);
        assertEquals("Файл не выбран", sign("Ошибка"));
        SoftwareConfiguration.getInstance().setFiles(files);
        Form.getInstance().getCertificateComboBox().setSelectedItem(null);
        assertEquals("Сертификат не выбран", sign("Ошибка"));
        // None of the three refusals may leave a signature file behind.
        assertTrue(Stream.of(files).noneMatch(file -> new File(file.getPath() + ".sig").exists()));
    }
}
