/*
 * A JButton with no painted focus ring, whose height is fixed to the shared component height while
 * its preferred width stays as computed for the text.
 */
package ru.norsalia.r77.ft.controls;

import java.awt.Dimension;

import javax.swing.JButton;

import ru.norsalia.r77.ft.utils.Constants;

public final class MButton extends JButton {

    public MButton(String text) {
        super(text);
        setFocusPainted(false);
        setPreferredSize(new Dimension(getPreferredSize().width, Constants.COMPONENT_HEIGHT));
    }
}
