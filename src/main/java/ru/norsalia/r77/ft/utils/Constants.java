package ru.norsalia.r77.ft.utils;

import java.awt.Color;
import java.awt.Font;

/**
 * <class>Constants</class> используется как статическое хранилище настроек стандартных элементов библиотеки Swing.
 * <p>
 * Класс позволяет генерировать компоненты с одинаковой конфигурацией одной строкой вместо многострочного определения настроек каждого компонента.
 * </p>
 */
public final class Constants {

    /**
     * The private constructor means this class is never instantiated and is used only through its
     * static members. LABEL_FONT and TEXT_FIELD_FONT are built from the name and size constants,
     * so changing a font name or size here also changes those shared Font objects.
     */
    private Constants() {}

    /** Цвет границы полей */
    public final static Color BORDER_COLOR = new Color(166, 166, 166);
    /** Цвет текста {@link javax.swing.JLabel}*/
    public final static Color LABEL_FOREGROUND = new Color(118, 118, 118);
    /** Цвет текста {@link javax.swing.JTextField}*/
    public final static Color TEXT_FIELD_FOREGROUND = new Color(70, 70, 70);
    /** Имя шрифта {@link javax.swing.JLabel}*/
    public final static String LABEL_FONT_NAME = "Arial";
    /** Имя шрифта {@link javax.swing.JTextField}*/
    public final static String TEXT_FIELD_FONT_NAME = "Arial";
    /** Размер шрифта {@link javax.swing.JLabel}*/
    public final static int LABEL_FONT_SIZE = 14;
    /** Размер шрифта {@link javax.swing.JTextField}*/
    public final static int TEXT_FIELD_FONT_SIZE = 14;
    /** Параметры шрифта {@link javax.swing.JLabel} */
    public final static Font LABEL_FONT = new Font(LABEL_FONT_NAME, Font.PLAIN, LABEL_FONT_SIZE);
    /** Параметры шрифта {@link javax.swing.JTextField} */
    public final static Font TEXT_FIELD_FONT = new Font(TEXT_FIELD_FONT_NAME, Font.PLAIN, TEXT_FIELD_FONT_SIZE);
    /** Левый отступ */
    public final static int MARGIN_LEFT = 4;
    /** Правый отступ */
    public final static int MARGIN_RIGHT = 4;
    /** Высота компонентов */
    public final static int COMPONENT_HEIGHT = 24;
    /** Стандартный размер отступа между двумя компонентами в одном визуальном блоке */
    public final static int PREFERRED_GAP = 12;

}
