/*
 * Builds and shows a modal dialog with a bold title, a separator, a version line and an OK button
 * that disposes it. The constructor creates the button, attaches its listener and lays out the
 * content pane. Only then does it size and show the window, so every component exists before pack
 * measures them. Because the dialog is modal, the constructor does not return until the dialog is
 * closed.
 */
package ru.norsalia.r77.ft.window.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import ru.norsalia.r77.ft.controls.MButton;
import ru.norsalia.r77.ft.controls.MLabel;
import ru.norsalia.r77.ft.utils.Constants;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * <class>About</class> отображает окно справочной информации о программе.
 */
public final class About extends JDialog {

    /** Кнопка подтверждения */
    private final MButton confirmationButton;

    /**
     * Объект окна отображения информации о программе.
     */
    public About() {
        this.confirmationButton = new MButton("OK");
        // The listener and layout must be in place before buildFrame, which packs and shows the
        // window; otherwise pack would size an empty content pane.
        setListener();
        setLayout();
        buildFrame();
    }

    /**
     * Установка слушателя событий нажатия на кнопку {@link About#confirmationButton}.
     */
    private void setListener() {
        confirmationButton.addActionListener(e -> this.dispose());
    }

    /**
     * Установка геометрии окна {@link javax.swing.JDialog}.
     */
    private void setLayout() {
        final MLabel titleLabel = new MLabel("SIGNER GUI");
        titleLabel.setFont(new Font(Constants.LABEL_FONT_NAME, Font.BOLD, 16));
        final MLabel versionLabel = new MLabel("Версия 1.0.2");

        // One FlowLayout instance serves both bars, centering each bar's single component with
        // zero gaps.
        final FlowLayout layout = new FlowLayout(FlowLayout.CENTER, 0, 0);
        final JPanel titleBar = new JPanel(layout);
        titleBar.add(titleLabel);
        final JPanel navigationBar = new JPanel(layout);
        navigationBar.add(confirmationButton);

        final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        // JDialog forwards this layout to its content pane, which is the container the GroupLayout
        // was built for.
        setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(titleBar)
                .addComponent(separator)
                .addComponent(versionLabel)
                .addComponent(navigationBar)
        );

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addComponent(titleBar)
                .addComponent(separator)
                .addComponent(versionLabel)
                .addComponent(navigationBar)
        );
    }

    /**
     * Создание окна {@link javax.swing.JDialog}.
     */
    private void buildFrame() {
        setModal(true);
        pack();
        // pack runs first so getHeight returns the preferred height, while the width follows the
        // main window: a 600-pixel main window gives a 560-pixel dialog.
        setSize(new Dimension(Main.getInstance().getWidth() - 40, getHeight()));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("О программе");
        setResizable(false);
        setLocationRelativeTo(Main.getInstance());
        setVisible(true);
    }

}
