/*
 * GUI tests of the main window, started through Main.main. They check that every field shows, the
 * menu dialogs, file choice, the message when a driver is missing, settings that survive a
 * restart, and defaults after a foreign object in the settings file. restart disposes the window
 * and clears the static singletons by reflection, so the next getInstance builds new objects and
 * the settings are read from the file again.
 */
package ru.norsalia.r77.ft.window.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norsalia.r77.Ui;
import ru.norsalia.r77.bk.configuration.SoftwareConfiguration;
import ru.norsalia.r77.bk.utils.CryptoToken;

class MainTest {

    @BeforeEach
    void start() {
        // While the frame singleton exists, this only shows the same frame again.
        Main.main(new String[0]);
        Ui.await(() -> Main.getInstance().isShowing());
    }

    /**
     * Перезапуск программы: окна и настройка создаются заново, настройка читается из файла.
     */
    private static void restart() throws ReflectiveOperationException {
        Ui.onEdt(() -> Main.getInstance().dispose());
        // The settings singleton is cleared as well, so the restarted program reads the saved file
        // instead of keeping values in memory.
        for (final Class<?> type : List.of(SoftwareConfiguration.class, Form.class, Main.class)) {
            // The settings class keeps its instance in a field named "configuration", and the
            // other two use "instance"; renaming either one makes this throw NoSuchFieldException.
            final var field = type.getDeclaredField(type == SoftwareConfiguration.class ? "configuration" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Main.main(new String[0]);
        Ui.await(() -> Main.getInstance().isShowing());
    }

    @Test
    void mainWindowShowsEveryField() {
        final Form form = Form.getInstance();
        // The window's content pane must be the Form singleton itself.
        assertSame(form, Main.getInstance().getContentPane());
        for (final JComponent component : List.of(form.getCryptoTokenComboBox(), form.getCertificateSearchButton(),
                form.getCertificateComboBox(), form.getPasswordField(), form.getFileBrowseTextField(),
                form.getFileSaveMethodCheckBox(), form.getFileSignatureButton())) {
            assertTrue(component.isShowing(), component.toString());
        }
        // The list offers every CryptoToken value.
        assertEquals(CryptoToken.values().length, form.getCryptoTokenComboBox().getItemCount());
        assertEquals("ПОИСК СЕРТИФИКАТОВ", form.getCertificateSearchButton().getText());
        assertEquals("ПОДПИСАТЬ", form.getFileSignatureButton().getText());
    }

    @Test
    void menuOpensHelpAndAbout() {
        for (final String title : List.of("Справка", "О программе")) {
            // The items belong to the popup menu, which Ui.find walks even though the menu is not
            // open.
            final JMenuItem item = Ui.find(Main.getInstance().getJMenuBar().getMenu(0).getPopupMenu(),
                    JMenuItem.class, i -> title.equals(i.getText()));
            // Clicked through invokeLater so the test thread is not held while the dialog is open.
            SwingUtilities.invokeLater(item::doClick);
            final String text = Ui.closeDialog(title);
            assertTrue(text.contains(title.equals("Справка") ? "Для подписания документов" : "Версия 1.0.2"), text);
        }
    }

    @Test
    void chosenFilesAppearInTheField(@TempDir final Path directory) throws Exception {
        final File[] files = {Files.createFile(directory.resolve("a.txt")).toFile(),
                Files.createFile(directory.resolve("b.txt")).toFile()};
        final SoftwareConfiguration configuration = SoftwareConfiguration.getInstance();
        // The test later checks that this folder is still stored after the choice.
        configuration.setCurrentDirectoryPath(directory.toString());
        final JButton browse = Ui.find(Form.getInstance(), JButton.class, b -> "...".equals(b.getText()));
        SwingUtilities.invokeLater(browse::doClick);
        // Takes the first showing JFileChooser.
        final JFileChooser chooser = Ui.await(JFileChooser.class, c -> true);
        // Selection and approval run on the Swing thread and finish before the test continues.
        Ui.onEdt(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
        Ui.await(() -> !Form.getInstance().getFileBrowseTextField().getText().isEmpty());
        // Each name is quoted, the names are separated by ", ", and a trailing space follows the
        // last one.
        assertEquals("\"a.txt\", \"b.txt\" ", Form.getInstance().getFileBrowseTextField().getText());
        assertArrayEquals(files, configuration.getFiles());
        assertEquals(directory.toString(), configuration.getCurrentDirectoryPath());
    }

    @Test
    void searchWithoutDriverNamesTheToken() {
        // With the JNA library path cleared, the driver cannot be found, and the message names the
        // selected token.
        System.clearProperty("jna.library.path");
        final Form form = Form.getInstance();
        form.getCryptoTokenComboBox().setSelectedItem(CryptoToken.JACARTA_2_SE);
        form.getCertificateSearchButton().doClick();
        assertEquals("Не удалось найти драйвер для работы с JaCarta-2 SE", Ui.closeDialog("Ошибка"));
    }

    @Test
    void tokenTypeAndCheckBoxComeBackAfterRestart() throws Exception {
        for (final CryptoToken cryptoToken : CryptoToken.values()) {
            // Only RUTOKEN_2_0 is saved with attached true, so both check box states are covered.
            final boolean attached = cryptoToken == CryptoToken.RUTOKEN_2_0;
            SoftwareConfiguration.getInstance().setCryptoToken(cryptoToken);
            SoftwareConfiguration.getInstance().setAttached(attached);
            // save writes the settings file that restart then reads.
            SoftwareConfiguration.getInstance().save();
            restart();
            assertEquals(cryptoToken, Form.getInstance().getCryptoTokenComboBox().getSelectedItem());
            assertEquals(attached, Form.getInstance().getFileSaveMethodCheckBox().isSelected());
        }
    }

    @Test
    void foreignObjectInTheSettingsFileGivesTheDefaults() throws Exception {
        // The test writes a serialized ArrayList to this file instead of the expected settings
        // object.
        final Path file = Path.of(System.getProperty("java.io.tmpdir"), "signer-gui-config.tmp");
        try (final var output = new ObjectOutputStream(Files.newOutputStream(file))) {
            output.writeObject(new ArrayList<>(List.of(CryptoToken.RUTOKEN_2_0)));
        }
        try {
            restart();
        } finally {
            // Deleted in finally, so the foreign file never remains for later tests, even if
            // restart fails.
            Files.delete(file);
        }
        // JACARTA_2_SE is the token expected when the settings file cannot be used.
        assertEquals(CryptoToken.JACARTA_2_SE, Form.getInstance().getCryptoTokenComboBox().getSelectedItem());
    }
}
