/*
 * A JEditorPane for the given content type and text, shown in the shared label font and colour.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.JEditorPane;

import ru.norsalia.r77.ft.utils.Constants;

public class MEditorPane extends JEditorPane {

    public MEditorPane(String type, String text) {
        super(type, text);
        // With this property set, styled content such as HTML that names no font or colour of its
        // own uses the font and foreground set below.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true);
        setFont(Constants.LABEL_FONT);
        setForeground(Constants.LABEL_FOREGROUND);
    }
}
