/*
 * A JComboBox drawn in the shared text field font and colour. The array and empty constructors
 * wrap their input in a DefaultComboBoxModel and delegate to the model constructor, so the styling
 * is applied in one place.
 */
package ru.norsalia.r77.ft.controls;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import ru.norsalia.r77.ft.utils.Constants;

public final class MComboBox<E> extends JComboBox<E> {

    public MComboBox(ComboBoxModel<E> aModel) {
        super();
        setModel(aModel);
        setFont(Constants.TEXT_FIELD_FONT);
        setForeground(Constants.TEXT_FIELD_FOREGROUND);
    }

    public MComboBox(final E[] items) {
        this(new DefaultComboBoxModel<>(items));
    }

    public MComboBox() {
        this(new DefaultComboBoxModel<>());
    }
}
