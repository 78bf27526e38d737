/*
 * Fills the certificate drop-down from tokens reached through the PKCS#11 library of the selected
 * key carrier. A click locks the search and sign buttons. A background thread then opens the
 * library, walks every slot, keeps the valid certificates from tokens of the two supported applet
 * models, and closes the library again. Whatever was collected, even an empty list after an error,
 * is pushed into the combo model on the Swing event thread, where the buttons are also unlocked.
 */
package ru.norsalia.r77.bk.listener;

import com.sun.jna.NativeLong;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;

import ru.norsalia.r77.bk.pkcs11.Certificate;
import ru.norsalia.r77.bk.pkcs11.Pkcs11Library;
import ru.norsalia.r77.bk.pkcs11.Pkcs11Operations;
import ru.norsalia.r77.bk.utils.CryptoLibrary;
import ru.norsalia.r77.bk.utils.CryptoModel;
import ru.norsalia.r77.bk.utils.CryptoToken;
import ru.norsalia.r77.ft.window.dialog.Message;
import ru.norsalia.r77.ft.window.main.Form;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * Реализация команды поиска сертификатов на ключевых носителях
 */
public final class CertificateSearch implements ActionListener {
    /**
     * Must be a DefaultComboBoxModel, because clearing casts to it and would throw
     * ClassCastException otherwise.
     */
    private final MutableComboBoxModel<Certificate> mutableComboBoxModel;

    public CertificateSearch(final MutableComboBoxModel<Certificate> mutableComboBoxModel) {
        this.mutableComboBoxModel = mutableComboBoxModel;
    }

    /**
     * Наполнение элементов выпадающего списка сертификатов
     *
     * @param certificates список сертификатов
     */
    private void updateMutableComboBoxModel(final List<Certificate> certificates) {
        ((DefaultComboBoxModel) mutableComboBoxModel).removeAllElements();
        certificates.forEach(mutableComboBoxModel::addElement);
    }

    /**
     * Шаблон блокировки/разблокировки на время поиска и остального
     *
     * @param enabled показатель состояния компонента
     * @param text    текст кнопки поиска сертификатов
     */
    private void lockScreen(final boolean enabled, final String text) {
        final Form form = Form.getInstance();
        form.getCertificateSearchButton().setEnabled(enabled);
        form.getCertificateSearchButton().setText(text);
        form.getFileSignatureButton().setEnabled(enabled);
    }

    /**
     * Действия, выполняемые на нажатие кнопки поиска сертификатов
     *
     * @param e действие
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Runs on the event thread before the worker starts, so the disabled button cannot start a
        // second search meanwhile.
        lockScreen(false, "ОЖИДАЙТЕ");
        new Thread(() -> {
            // Created outside the try so the finally block can publish partial results, or an
            // empty list that clears the drop-down after a failure.
            final List<Certificate> certificates = new ArrayList<>();
            try {
                final CryptoToken cryptoToken = (CryptoToken) Form.getInstance()
                                                                  .getCryptoTokenComboBox().getSelectedItem();
                if (cryptoToken == null) {
                    throw new NullPointerException("Ключевой носитель не выбран");
                }
                final CryptoLibrary cryptoLibrary = cryptoToken.getCryptoLibrary();
                if (cryptoLibrary == null) {
                    throw new NullPointerException("Произошла внутренняя ошибка");
                }
                final Pkcs11Operations pkcs11Operations = new Pkcs11Operations(Pkcs11Library.getPkcs11Interface(cryptoToken));
                try {
                    pkcs11Operations.initializePkcs11Library();
                    final NativeLong[] slots = pkcs11Operations.getSlotList();
                    int errorCounter = 0;
                    for (final NativeLong slot : slots) {
                        try {
                            // The model field is a fixed-width, blank-padded byte array, so it is
                            // trimmed before comparison; it is decoded with the platform default
                            // charset.
                            final String appletModel = new String(pkcs11Operations.getTokenInfo(slot).model).trim();
                            if (CryptoModel.RT_CRYPTOTOKEN.getAppletModel().equals(appletModel)
                                    || CryptoModel.JC_CRYPTOTOKEN_2.getAppletModel().equals(appletModel)) {
                                pkcs11Operations.openSession(slot);
                                for (final NativeLong obj : pkcs11Operations.findObjects(Pkcs11Operations.CERTIFICATE_TEMPLATE)) {
                                    final Certificate certificate = new Certificate(pkcs11Operations.getCertificateValue(obj));
                                    if (certificate.isValid()) {
                                        certificates.add(certificate);
                                    }
                                }
                            }
                        } catch (final Exception exception) {
                            // A failing slot is only counted, and the loop goes on to the next
                            // slot.
                            errorCounter++;
                        } finally {
                            // Runs for every slot, including those skipped by the model check, so
                            // no session stays open for the next iteration.
                            pkcs11Operations.closeSession();
                        }
                    }
                    // Fails only when nothing was found and every slot errored; with zero slots
                    // both counts are 0, so an empty slot list also reports that no certificates
                    // were found.
                    if ((certificates.size() == 0) && (errorCounter == slots.length)) {
                        throw new RuntimeException("Не удалось найти сертификаты");
                    }
                } finally {
                    // The library is finalized even when the search throws, before the error
                    // dialog is shown.
                    pkcs11Operations.finalizePkcs11Library();
                }
            } catch (final Throwable exception) {
                // Any error, including the null checks above, reaches the user as an error dialog
                // carrying its message.
                new Message.Error(Main.getInstance(), exception.getMessage());
            } finally {
                // The model and buttons are Swing state, so they are updated on the event thread.
                SwingUtilities.invokeLater(() -> {
                    updateMutableComboBoxModel(certificates);
                    lockScreen(true, "ПОИСК СЕРТИФИКАТОВ");
                });
            }
        }).start();
    }
}
