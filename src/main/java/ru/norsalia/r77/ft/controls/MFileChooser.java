/*
 * A JFileChooser opened at the given directory that hides hidden files and lets the user pick
 * several files but no directories.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.JFileChooser;

public final class MFileChooser extends JFileChooser {

    public MFileChooser(final String currentDirectoryPath) {
        super(currentDirectoryPath);
        setFileHidingEnabled(true);
        setFileSelectionMode(FILES_ONLY);
        setMultiSelectionEnabled(true);
    }
}
