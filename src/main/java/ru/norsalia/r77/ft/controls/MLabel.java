/*
 * Label that takes its font and colour from Constants, so every form label looks the same.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.JLabel;

import ru.norsalia.r77.ft.utils.Constants;

public final class MLabel extends JLabel {

    public MLabel(final String text) {
        super(text);
        setFont(Constants.LABEL_FONT);
        setForeground(Constants.LABEL_FOREGROUND);
    }
}
