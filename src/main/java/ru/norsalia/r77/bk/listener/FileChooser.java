/*
 * Lets the user pick files to sign, opening in the last used folder with the previous selection.
 * It shows their quoted names in the form and records the folder and files in the saved
 * configuration.
 */
package ru.norsalia.r77.bk.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

import ru.norsalia.r77.bk.configuration.SoftwareConfiguration;
import ru.norsalia.r77.ft.controls.MFileChooser;
import ru.norsalia.r77.ft.window.main.Form;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * Реализация команды выбора открываемых файлов
 */
public final class FileChooser implements ActionListener {
    /**
     * Действия, выполняемые на нажатие кнопки добавления файлов
     *
     * @param e действие
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        final SoftwareConfiguration configuration = SoftwareConfiguration.getInstance();
        final MFileChooser fileChooser = new MFileChooser(configuration.getCurrentDirectoryPath());
        fileChooser.setSelectedFiles(configuration.getFiles());
        if (fileChooser.showOpenDialog(Main.getInstance()) == JFileChooser.APPROVE_OPTION) {
            final File[] files = fileChooser.getSelectedFiles();
            final StringBuilder stringBuilder = new StringBuilder();
            for (final File file : files) {
                stringBuilder.append("\"").append(file.getName()).append("\", ");
            }
            // Removes the comma after the last name: for a.txt and b.txt the text becomes "a.txt",
            // "b.txt" with one trailing space.
            stringBuilder.deleteCharAt(stringBuilder.length() - 2);
            Form.getInstance().getFileBrowseTextField().setText(stringBuilder.toString());
            // The parent of the last selected file becomes the start folder next time.
            configuration.setCurrentDirectoryPath(files[files.length - 1].getParent());
            configuration.setFiles(files);
            configuration.save();
        }
    }
}
