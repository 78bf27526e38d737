/*
 * Builds and shows a non-modal dialog holding a fixed-size, scrollable HTML user guide and an OK
 * button that disposes it. The constructor creates the button, attaches its listener, lays out the
 * content pane, and then packs and shows the window. Since the dialog is not modal, the
 * constructor returns as soon as the dialog is shown, and the main window stays usable.
 */
package ru.norsalia.r77.ft.window.dialog;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.norsalia.r77.ft.controls.MButton;
import ru.norsalia.r77.ft.controls.MEditorPane;
import ru.norsalia.r77.ft.utils.Constants;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * <class>Help</class> отображает окно руководства пользователя.
 */
public final class Help extends JDialog {

    /** Кнопка подтверждения */
    private final MButton confirmationButton;

    /**
     * Объект окна отображения руководства пользователя.
     */
    public Help() {
        this.confirmationButton = new MButton("OK");
        // Components and listener are set up before buildFrame so that pack measures the complete
        // layout.
        setListener();
        setLayout();
        buildFrame();
    }

    /**
     * Установка слушателя событий нажатия на кнопку {@link Help#confirmationButton}.
     */
    private void setListener() {
        confirmationButton.addActionListener(e -> this.dispose());
    }

    /**
     * Установка геометрии окна {@link javax.swing.JDialog}.
     */
    private void setLayout() {
        // The guide is one HTML string rendered as text/html by the editor pane; the nested list
        // with type a gives lettered items for the two signature kinds.
        final String text = "<html><body>" +
                "<div align=\"justify\">" +
                "<b>В начале работы убедитесь, что на персональном компьютере соблюдены следующие условия:</b>" +
                "<ol>" +
                "<li>Установлен драйвер ключевого носителя " +
                "(при необходимости его можно загрузить с официального сайта производителя).</li>" +
                "<li>К USB-порту компьютера подключен носитель Рутокен ЭЦП 2.0 или JaCarta-2 SE.</li>" +
                "<li>На вашем носителе имеется ключевая пара, созданная аппаратными средствами Рутокена или JaCarta.</li>" +
                "</ol>" +
                "<b>Для подписания документов необходимо:</b>" +
                "<ol>" +
                "<li>В главном окне программы выбрать тип своего подключенного носителя.</li>" +
                "<li>Осуществить поиск записанных сертификатов нажатием на кнопку \"Поиск сертификатов\".</li>" +
                "<li>Выбрать необходимый сертификат из списка доступных.</li>" +
                "<li>В следующем поле ввести ПИН-код пользователя для доступа к носителю.</li>" +
                "<li>Нажать на кнопку \"троеточие\" в нижней строке и выбрать файл, который необходимо подписать. " +
                "Для нескольких файлов выбрать каждый с нажатой клавишей CTRL.</li>" +
                "<li>Указать способ формирования электронной подписи:" +
                "<ol type=\"a\">" +
                "<li><b>Отсоединенная подпись</b> формируется в отдельном от подписываемого документа файле. " +
                "Такую подпись следует хранить и пересылать вместе с подписываемым документом.</li>" +
                "<li><b>Присоединенная подпись</b> создает файл, в который помещается подписываемый документ и подпись к нему.</li>" +
                "</ol>" +
                "</li>" +
                "<li>Подписать документы нажатием на кнопку \"Подписать\". " +
                "Сформированные подписи сохраняются в расположении исходного файла.</li>" +
                "</ol>" +
                "</div>" +
                "</body></html>";

        final MEditorPane editorPane = new MEditorPane("text/html", text);
        // Putting the caret at position 0 makes the scroll pane show the top of the guide when the
        // dialog opens.
        editorPane.setCaretPosition(0);
        editorPane.setEditable(false);
        editorPane.setFont(new Font(Constants.LABEL_FONT_NAME, Font.PLAIN, 12));
        // A non-opaque pane lets the dialog background show behind the text.
        editorPane.setOpaque(false);

        final JScrollPane scrollPane = new JScrollPane(editorPane);
        // Removing the scroll pane border lets the guide blend into the dialog.
        scrollPane.setBorder(null);

        final JPanel navigationBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        navigationBar.add(confirmationButton);

        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        // Minimum, preferred and maximum sizes are all 408, so the scroll pane stays 408 pixels on
        // both axes and longer text scrolls instead of growing the dialog.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, 408, 408, 408)
                .addComponent(navigationBar)
        );

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addComponent(scrollPane, 408, 408, 408)
                .addComponent(navigationBar)
        );
    }

    /**
     * Создание окна {@link javax.swing.JDialog}.
     */
    private void buildFrame() {
        // Non-modal, so the user can keep the guide open while working in the main window.
        setModal(false);
        pack();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Справка");
        setResizable(false);
        // Centers the dialog over the main window returned by Main.getInstance().
        setLocationRelativeTo(Main.getInstance());
        setVisible(true);
    }

}
