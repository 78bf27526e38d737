/*
 * Builds the single panel of the main window. It holds the token choice, certificate search,
 * certificate list, PIN, file selection, the attached-signature check box and the sign button. The
 * constructor takes the initial token and signing mode from SoftwareConfiguration and connects the
 * buttons to the CertificateSearch, FileChooser and FileSignature listeners. It then places
 * everything in one column with GroupLayout. Other code reaches the controls through getters on
 * the instance from getInstance.
 */
package ru.norsalia.r77.ft.window.main;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ru.norsalia.r77.bk.configuration.SoftwareConfiguration;
import ru.norsalia.r77.bk.listener.CertificateSearch;
import ru.norsalia.r77.bk.listener.FileChooser;
import ru.norsalia.r77.bk.listener.FileSignature;
import ru.norsalia.r77.bk.pkcs11.Certificate;
import ru.norsalia.r77.bk.utils.CryptoToken;
import ru.norsalia.r77.ft.controls.MButton;
import ru.norsalia.r77.ft.controls.MCheckBox;
import ru.norsalia.r77.ft.controls.MComboBox;
import ru.norsalia.r77.ft.controls.MLabel;
import ru.norsalia.r77.ft.utils.Constants;

/**
 * <class>Form</class> содержит поля главного окна программы.
 */
public final class Form extends JPanel {

    /**
     * Created lazily by getInstance. MainTest.restart sets it back to null by reflection so that
     * the next call builds a new panel.
     */
    private static Form instance;

    /** Выбор ключевого носителя */
    private final MComboBox<CryptoToken> cryptoTokenComboBox;
    /** Кнопка поиска сертификатов */
    private final MButton certificateSearchButton;
    /** Выбор сертификата */
    private final MComboBox<Certificate> certificateComboBox;
    /** ПИН-код пользователя */
    private final JPasswordField passwordField;
    /** Имена выбранных файлов */
    private final JTextField fileBrowseTextField;
    /** Кнопка выбора файлов */
    private final MButton fileBrowseButton;
    /** Способ формирования подписи: {@code true} - присоединенная */
    private final MCheckBox fileSaveMethodCheckBox;
    /** Кнопка подписи файлов */
    private final MButton fileSignatureButton;

    /**
     * Защита от инициализации вне данного класса
     */
    private Form() {
        final SoftwareConfiguration configuration = SoftwareConfiguration.getInstance();
        // The same model goes both to the search listener and to the combo box, so items the
        // search puts into the model show up in the list.
        final DefaultComboBoxModel<Certificate> certificateModel = new DefaultComboBoxModel<>();
        this.cryptoTokenComboBox = new MComboBox<>(CryptoToken.values());
        // Restores the token saved in the settings; MainTest checks that this choice survives a
        // restart.
        this.cryptoTokenComboBox.setSelectedItem(configuration.getCryptoToken());
        this.certificateSearchButton = new MButton("ПОИСК СЕРТИФИКАТОВ");
        this.certificateSearchButton.addActionListener(new CertificateSearch(certificateModel));
        this.certificateComboBox = new MComboBox<>(certificateModel);
        // setPrototypeDisplayValue sizes the list from this one value rather than from the found
        // items.
        this.certificateComboBox.setPrototypeDisplayValue(Certificate.getPrototypeCertificate());
        // createTextField returns its argument with its own type, so the password field keeps the
        // JPasswordField type.
        this.passwordField = createTextField(new JPasswordField());
        this.fileBrowseTextField = createTextField(new JTextField());
        // The field only shows the chosen names; files are picked with the "..." button.
        this.fileBrowseTextField.setEditable(false);
        this.fileBrowseButton = new MButton("...");
        this.fileBrowseButton.addActionListener(new FileChooser());
        this.fileSaveMethodCheckBox = new MCheckBox("Присоединенная подпись");
        // Restores the saved signing mode: true means an attached signature.
        this.fileSaveMethodCheckBox.setSelected(configuration.isAttached());
        this.fileSignatureButton = new MButton("ПОДПИСАТЬ");
        this.fileSignatureButton.addActionListener(new FileSignature());
        // Must run after every field is assigned, because it adds these fields to the layout
        // groups; calling it earlier would pass nulls.
        setLayout();
    }

    /**
     * Оформление текстового поля по {@link Constants}.
     *
     * @param textField текстовое поле
     * @return то же поле
     */
    private static <T extends JTextField> T createTextField(final T textField) {
        textField.setFont(Constants.TEXT_FIELD_FONT);
        textField.setForeground(Constants.TEXT_FIELD_FOREGROUND);
        // A compound border: the outer line is drawn in BORDER_COLOR, and the inner empty border
        // adds left and right padding so the text does not touch the line.
        textField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Constants.BORDER_COLOR),
                BorderFactory.createEmptyBorder(0, Constants.MARGIN_LEFT, 0, Constants.MARGIN_RIGHT)));
        return textField;
    }

    /**
     * Установка геометрии панели.
     */
    private void setLayout() {
        final MLabel cryptoTokenLabel = new MLabel("Ключевой носитель");
        final MLabel certificateLabel = new MLabel("Сертификат");
        final MLabel passwordLabel = new MLabel("ПИН-код пользователя");
        final MLabel fileBrowseLabel = new MLabel("Файлы для подписи");
        // Used as the minimum, preferred and maximum size, which fixes the height of each
        // single-line input.
        final int height = Constants.COMPONENT_HEIGHT;

        final GroupLayout groupLayout = new GroupLayout(this);
        // This calls Container.setLayout(LayoutManager), not the private no-argument method of the
        // same name.
        setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        // One leading parallel group gives a single column. The two buttons get minimum 0 and
        // maximum Short.MAX_VALUE so they stretch to the column width. The file row is sequential,
        // so the text field and the "..." button sit side by side.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(cryptoTokenLabel)
                .addComponent(cryptoTokenComboBox)
                .addComponent(certificateSearchButton, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(certificateLabel)
                .addComponent(certificateComboBox)
                .addComponent(passwordLabel)
                .addComponent(passwordField)
                .addComponent(fileBrowseLabel)
                .addGroup(groupLayout.createSequentialGroup()
                        .addComponent(fileBrowseTextField)
                        .addComponent(fileBrowseButton))
                .addComponent(fileSaveMethodCheckBox)
                .addComponent(fileSignatureButton, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The sequential order here sets the top-to-bottom order. PREFERRED_GAP separates each
        // label-and-control pair, and the CENTER parallel group lines the "..." button up with the
        // fixed-height file field.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addComponent(cryptoTokenLabel)
                .addComponent(cryptoTokenComboBox, height, height, height)
                .addComponent(certificateSearchButton)
                .addGap(Constants.PREFERRED_GAP)
                .addComponent(certificateLabel)
                .addComponent(certificateComboBox, height, height, height)
                .addGap(Constants.PREFERRED_GAP)
                .addComponent(passwordLabel)
                .addComponent(passwordField, height, height, height)
                .addGap(Constants.PREFERRED_GAP)
                .addComponent(fileBrowseLabel)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(fileBrowseTextField, height, height, height)
                        .addComponent(fileBrowseButton))
                .addComponent(fileSaveMethodCheckBox)
                .addGap(Constants.PREFERRED_GAP)
                .addComponent(fileSignatureButton)
        );
    }

    public MComboBox<CryptoToken> getCryptoTokenComboBox() {
        return cryptoTokenComboBox;
    }

    public MButton getCertificateSearchButton() {
        return certificateSearchButton;
    }

    public MComboBox<Certificate> getCertificateComboBox() {
        return certificateComboBox;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }

    public JTextField getFileBrowseTextField() {
        return fileBrowseTextField;
    }

    public MCheckBox getFileSaveMethodCheckBox() {
        return fileSaveMethodCheckBox;
    }

    public MButton getFileSignatureButton() {
        return fileSignatureButton;
    }

    /**
     * Получение единственной панели главного окна
     *
     * @return экземпляр панели
     */
    public static synchronized Form getInstance() {
        // Synchronized because the panel is requested both from the Swing thread (inside Main) and
        // from test threads; without it, two panels could be built.
        if (instance == null) {
            instance = new Form();
        }
        return instance;
    }
}
