/*
 * Signs each chosen file with the key of the certificate picked in the form and writes a Base64
 * CMS signature beside it. A click starts a worker thread that locks the buttons and checks the
 * system date and the selections. It then opens the key carrier's PKCS#11 library and scans slots
 * of the two supported token models for a certificate equal to the selected one. On a match it
 * logs in with the entered PIN, saves the carrier and attach setting, signs file by file and
 * reports per-file failures in one notification, then logs out. Library, session and buttons are
 * released in finally blocks whatever happens.
 */
package ru.norsalia.r77.bk.listener;

import com.sun.jna.NativeLong;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import ru.norsalia.r77.bk.configuration.SoftwareConfiguration;
import ru.norsalia.r77.bk.exception.Pkcs11Exception;
import ru.norsalia.r77.bk.pkcs11.Certificate;
import ru.norsalia.r77.bk.pkcs11.Pkcs11Library;
import ru.norsalia.r77.bk.pkcs11.Pkcs11Operations;
import ru.norsalia.r77.bk.utils.CryptoLibrary;
import ru.norsalia.r77.bk.utils.CryptoModel;
import ru.norsalia.r77.bk.utils.CryptoToken;
import ru.norsalia.r77.bk.utils.SignAlgorithm;
import ru.norsalia.r77.ft.window.dialog.Message;
import ru.norsalia.r77.ft.window.dialog.Notification;
import ru.norsalia.r77.ft.window.main.Form;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * Реализация команды подписи файла
 */
public final class FileSignature implements ActionListener {
    /**
     * Перевод пользовательского секрета в последовательность байт
     *
     * @param chars массив символов, взятых из введенного пользователем пароля (пина)
     * @return массив байт символов в кодировке UTF-8
     */
    private byte[] convertPasswordToBytes(final char[] chars) {
        // Characters are encoded as UTF-8, so a non-ASCII PIN yields more bytes than characters.
        return new String(chars).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Перевод пользовательского файла в последовательность байт
     *
     * @param file пользовательский файл
     * @return массив байт, загруженных из файла
     * @throws IOException если не удалось прочитать файл
     */
    private byte[] convertFileToBytes(final File file) throws IOException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (final IOException exception) {
            // Replaces the system message with a fixed one, which is what the notification shows
            // for that file.
            throw new IOException("Ошибка чтения файла");
        }
    }

    /**
     * Сохранение подписи, сгенерированной ключевым носителем
     *
     * @param cmsSignature последовательность байт подписи
     * @param source       пользовательский файл
     * @throws IOException если не удалось записать файл
     */
    private void saveCmsSignature(final byte[] cmsSignature, final File source) throws IOException {
        final File parent = source.getParentFile();
        // The signature goes next to the source: report.pdf gets report.pdf.sig in the same
        // folder.
        final String child = source.getName() + ".sig";
        // CREATE with TRUNCATE_EXISTING overwrites an older, longer signature instead of leaving
        // its tail.
        try (final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files
                .newOutputStream(new File(parent, child).toPath(), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING))) {
            // The MIME encoder breaks the Base64 text into lines of 76 characters separated by
            // CRLF.
            bufferedOutputStream.write(Base64.getMimeEncoder().encode(cmsSignature));
        } catch (final IOException exception) {
            throw new IOException("Ошибка записи файла");
        }
    }

    /**
     * Принудительное запоминание настроек между запусками программы
     *
     * @param cryptoToken выбранный пользовательский ключевой носитель
     * @param attached    способ сохранения (вложенно или отдельно)
     */
    private void rememberState(final CryptoToken cryptoToken, final boolean attached) {
        // Runs only once login has returned without throwing, so a carrier and mode that never got
        // that far are not saved.
        final SoftwareConfiguration configuration = SoftwareConfiguration.getInstance();
        configuration.setCryptoToken(cryptoToken);
        configuration.setAttached(attached);
        configuration.save();
    }

    /**
     * Шаблон блокировки/разблокировки на время подписи и остального
     *
     * @param enabled показатель состояния компонента
     * @param text    текст кнопки подписи файла
     */
    private void lockScreen(final boolean enabled, final String text) {
        final Form form = Form.getInstance();
        form.getCertificateSearchButton().setEnabled(enabled);
        form.getFileSignatureButton().setEnabled(enabled);
        form.getFileSignatureButton().setText(text);
    }

    /**
     * Действия, выполняемые на нажатие кнопки подписи файла
     *
     * @param e действие
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The whole handler, including locking the buttons, runs on the new thread.
        new Thread(() -> {
            final Form form = Form.getInstance();
            lockScreen(false, "ОЖИДАЙТЕ");
            try {
                final LocalDate localDate = SoftwareConfiguration.getInstance().getStartDate();
                // Any date earlier than the configured start date is treated as a wrong clock and
                // stops the operation.
                if (LocalDate.now().isBefore(localDate)) {
                    throw new RuntimeException("Время на вашем компьютере установлено неправильно");
                }
                final CryptoToken cryptoToken = (CryptoToken) form.getCryptoTokenComboBox().getSelectedItem();
                if (cryptoToken == null) {
                    throw new NullPointerException("Ключевой носитель не выбран");
                }
                final CryptoLibrary cryptoLibrary = cryptoToken.getCryptoLibrary();
                if (cryptoLibrary == null) {
                    throw new NullPointerException("Произошла внутренняя ошибка");
                }
                final Certificate certificate = (Certificate) form.getCertificateComboBox().getSelectedItem();
                if (certificate == null) {
                    throw new NullPointerException("Сертификат не выбран");
                }
                // Files come from the configuration set by the file chooser; the field is
                // transient, so after a restart they must be chosen again.
                final File[] files = SoftwareConfiguration.getInstance().getFiles();
                if ((files == null) || (files.length == 0)) {
                    throw new NullPointerException("Файл не выбран");
                }
                final byte[] password = convertPasswordToBytes(form.getPasswordField().getPassword());
                final boolean attached = form.getFileSaveMethodCheckBox().isSelected();
                final Pkcs11Operations pkcs11Operations = new Pkcs11Operations(Pkcs11Library.getPkcs11Interface(cryptoToken));
                try {
                    pkcs11Operations.initializePkcs11Library();
                    final NativeLong[] slots = pkcs11Operations.getSlotList();
                    int errorCounter = 0;
                    for (final NativeLong slot : slots) {
                        // Set on a match so the slot loop can stop after this slot's session is
                        // closed.
                        boolean isSlotFound = false;
                        try {
                            final String appletModel = new String(pkcs11Operations.getTokenInfo(slot).model).trim();
                            if (CryptoModel.RT_CRYPTOTOKEN.getAppletModel().equals(appletModel)
                                    || CryptoModel.JC_CRYPTOTOKEN_2.getAppletModel().equals(appletModel)) {
                                pkcs11Operations.openSession(slot);
                                for (final NativeLong foundCertificate : pkcs11Operations.findObjects(Pkcs11Operations.CERTIFICATE_TEMPLATE)) {
                                    // Each certificate on the token is rebuilt from its raw value
                                    // and compared with the selection through Certificate.equals.
                                    if (certificate.equals(new Certificate(pkcs11Operations.getCertificateValue(foundCertificate)))) {
                                        isSlotFound = true;
                                        try {
                                            pkcs11Operations.login(password);
                                            rememberState(cryptoToken, attached);
                                            // Failures are keyed and sorted by file name; a
                                            // repeated name keeps only its last message.
                                            final Map<String, String> notificationMap = new TreeMap<>();
                                            for (final File file : files) {
                                                try {
                                                    final byte[] dataBytes = convertFileToBytes(file);
                                                    final byte[] cmsSignature = pkcs11Operations
                                                            .sign(dataBytes, certificate, SignAlgorithm.GOSTR3410_2012_256, !attached);
                                                    saveCmsSignature(cmsSignature, file);
                                                } catch (final Exception exception) {
                                                    // One file's failure is recorded, and signing
                                                    // continues with the next file.
                                                    notificationMap.put(file.getName(), exception.getMessage());
                                                }
                                            }
                                            // Gets the total file count together with the failure
                                            // map.
                                            new Notification(files.length).showNotificationDisplay(notificationMap);
                                        } catch (final Pkcs11Exception exception) {
                                            // Reached by PKCS#11 errors outside the per-file loop,
                                            // such as a rejected login; they end the search
                                            // without counting as a slot error.
                                            new Message.Error(Main.getInstance(), exception.getMessage());
                                        } finally {
                                            try {
                                                // Logout runs after any login attempt; its own error
                                                // is swallowed so it cannot replace the earlier
                                                // outcome.
                                                pkcs11Operations.logout();
                                            } catch (final Pkcs11Exception exception) {
                                                // Ошибка завершения сеанса пользователя игнорируется
                                            }
                                        }
                                        // Leaves the certificate loop; the slot loop stops just
                                        // below.
                                        break;
                                    }
                                }
                            }
                            if (isSlotFound) {
                                break;
                            }
                        } catch (final Exception exception) {
                            // Any other error in this slot, such as a token info or session
                            // failure, is counted and the next slot is tried.
                            errorCounter++;
                        } finally {
                            // Runs before the break above takes effect, so the session is closed
                            // before leaving the loop.
                            pkcs11Operations.closeSession();
                        }
                        // Checked after each slot, so it fires only once the last slot has also
                        // failed; with no slots, or when no slot holds the certificate, the loop
                        // ends without any message.
                        if (errorCounter == slots.length) {
                            throw new RuntimeException("Ошибка при выполнении операции подписи, повторите попытку");
                        }
                    }
                } finally {
                    // Runs even when the error above is thrown, before the error dialog appears.
                    pkcs11Operations.finalizePkcs11Library();
                }
            } catch (final Throwable exception) {
                new Message.Error(Main.getInstance(), exception.getMessage());
            } finally {
                // Restores the buttons and the sign label after success or failure.
                lockScreen(true, "ПОДПИСАТЬ");
            }
        }).start();
    }
}
