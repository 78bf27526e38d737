/*
 * A JCheckBox with no focus ring and no border, drawn in the shared label font and colour.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.JCheckBox;

import ru.norsalia.r77.ft.utils.Constants;

public final class MCheckBox extends JCheckBox {

    public MCheckBox(String text) {
        super(text);
        setFocusPainted(false);
        setBorder(null);
        setFont(Constants.LABEL_FONT);
        setForeground(Constants.LABEL_FOREGROUND);
    }
}
