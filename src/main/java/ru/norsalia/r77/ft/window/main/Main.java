/*
 * Main program window. It has a help menu that opens the Help and About dialogs and uses the Form
 * panel as its content. main hands window creation to the Swing event thread, and getInstance
 * keeps a single frame.
 */
package ru.norsalia.r77.ft.window.main;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import ru.norsalia.r77.ft.window.dialog.About;
import ru.norsalia.r77.ft.window.dialog.Help;

/**
 * <class>Main</class> главное окно программы.
 */
public final class Main extends JFrame {

    private static Main instance;

    /**
     * Защита от инициализации вне данного класса
     */
    private Main() {
        final JMenuItem helpItem = new JMenuItem("Справка");
        helpItem.addActionListener(e -> new Help());
        final JMenuItem aboutItem = new JMenuItem("О программе");
        aboutItem.addActionListener(e -> new About());
        final JMenu menu = new JMenu("Помощь");
        menu.add(helpItem);
        menu.add(aboutItem);
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        // The content is the Form singleton, so Form.getInstance() anywhere else refers to the
        // panel shown in this window.
        setContentPane(Form.getInstance());
        setTitle("SIGNER GUI");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The size comes from the layout and is then frozen. Passing null to setLocationRelativeTo
        // centres the window on the screen.
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Получение единственного главного окна
     *
     * @return экземпляр окна
     */
    public static synchronized Main getInstance() {
        // Lazy creation under synchronization, so every caller shares one frame until the static
        // field is cleared.
        if (instance == null) {
            instance = new Main();
        }
        return instance;
    }

    /**
     * Запуск программы
     *
     * @param args аргументы командной строки не используются
     */
    public static void main(final String[] args) {
        // invokeLater returns before the window exists or shows, so callers wait for isShowing, as
        // the tests do.
        SwingUtilities.invokeLater(() -> getInstance().setVisible(true));
    }
}
