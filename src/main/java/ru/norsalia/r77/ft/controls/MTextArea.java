/*
 * Read-only text area with the program's text-field font and colour; the document, text, rows and
 * columns go straight to JTextArea.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.JTextArea;
import javax.swing.text.Document;

import ru.norsalia.r77.ft.utils.Constants;

public final class MTextArea extends JTextArea {

    public MTextArea(final Document doc, final String text, final int rows, final int columns) {
        super(doc, text, rows, columns);
        setEditable(false);
        setFont(Constants.TEXT_FIELD_FONT);
        setForeground(Constants.TEXT_FIELD_FOREGROUND);
    }
}
