package ru.norsalia.r77.ft.window.dialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import ru.norsalia.r77.ft.controls.MLabel;

/**
 * <class>Message</class> реализует подстановку на место окна {@link javax.swing.JOptionPane}
 * сообщений трех видов - информационных, предупредительных, сообщения об ошибке.
 * <p>
 * Информационные сообщения используются для стандартных всплывающих окон.
 * </p>
 * <p>
 * Предупредительные сообщения используются для менее серьезных проблем, для которых пользователь может принять
 * решение самостоятельно.
 * </p>
 * <p>
 * Сообщения об ошибке используются для всплывающих окон, обозначающих наличие проблемы вне зоны ответственности пользователя.
 * </p>
 */
public class Message {

    /**
     * <class>Error</class> отображает окно сообщения об ошибке.
     */
    public static final class Error extends Message {

        /**
         * Объект окна сообщения об ошибке.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Error(Component parentComponent, Object message) {
            // The title and message type are fixed here, so callers choose only the parent and the
            // content.
            super(parentComponent, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Объект окна сообщения об ошибке.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Error(Component parentComponent, String message) {
            // A String argument selects this overload and is wrapped in an MLabel. Any other
            // Object, such as a component array, goes to the other constructor, and JOptionPane
            // stacks array elements vertically.
            this(parentComponent, new MLabel(message));
        }

    }

    /**
     * <class>Info</class> отображает окно информационного сообщения.
     */
    public static final class Info extends Message {

        /**
         * Объект окна информационного сообщения.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Info(Component parentComponent, Object message) {
            super(parentComponent, message, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Объект окна информационного сообщения.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Info(Component parentComponent, String message) {
            this(parentComponent, new MLabel(message));
        }

    }

    /**
     * <class>Warning</class> отображает окно предупредительного сообщения.
     */
    public static final class Warning extends Message {

        /**
         * Объект окна предупредительного сообщения.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Warning(Component parentComponent, Object message) {
            super(parentComponent, message, "Предупреждение", JOptionPane.WARNING_MESSAGE);
        }

        /**
         * Объект окна предупредительного сообщения.
         * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
         * @param message Сообщение
         */
        public Warning(Component parentComponent, String message) {
            this(parentComponent, new MLabel(message));
        }

    }

    /**
     * Объект окна сообщения.
     * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
     * @param message Сообщение
     * @param title Заголовок
     * @param messageType Тип сообщения
     * @param icon Иконка
     */
    public Message(Component parentComponent, Object message, String title, int messageType, Icon icon) {
        // The dialog is shown in the constructor, so creating any Message, Error, Info or Warning
        // displays the dialog and blocks until it is closed. The object keeps no state. A null
        // parentComponent centres the dialog on the screen.
        JOptionPane.showMessageDialog(parentComponent, message, title, messageType, icon);
    }

    /**
     * Объект окна сообщения.
     * @param parentComponent Родительский компонент, по середине которого будет расположено окно сообщения
     * @param message Сообщение
     * @param title Заголовок
     * @param messageType Тип сообщения
     */
    public Message(Component parentComponent, Object message, String title, int messageType) {
        // A null icon makes JOptionPane use the look-and-feel icon for messageType.
        this(parentComponent, message, title, messageType, null);
    }

}
