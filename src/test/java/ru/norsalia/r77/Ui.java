package ru.norsalia.r77;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Помощник тестов: ожидание окон Swing, поиск в них компонентов и чтение их текста.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * Ожидание выполнения условия, не дольше 20 секунд.
     *
     * @param condition условие
     */
    public static void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Условие не выполнилось за 20 секунд");
            }
            try {
                Thread.sleep(50);
            } catch (final InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /**
     * Выполнение действия в потоке Swing с ожиданием его окончания.
     *
     * @param action действие
     */
    public static void onEdt(final Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (final InterruptedException | InvocationTargetException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Ожидание компонента в показанном окне.
     *
     * @param type      класс компонента
     * @param condition условие отбора
     * @return найденный компонент
     */
    public static <T extends Component> T await(final Class<T> type, final Predicate<T> condition) {
        final Object[] found = new Object[1];
        await(() -> {
            for (final Window window : Window.getWindows()) {
                if (window.isShowing() && (found[0] = find(window, type, condition)) != null) {
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /**
     * Поиск компонента в контейнере и в нем самом.
     *
     * @param component контейнер
     * @param type      класс компонента
     * @param condition условие отбора
     * @return компонент или {@code null}
     */
    public static <T extends Component> T find(final Component component, final Class<T> type,
                                               final Predicate<T> condition) {
        if (type.isInstance(component) && condition.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (final Component child : container.getComponents()) {
                final T found = find(child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Ожидание показанного диалога, чтение его текста и закрытие.
     *
     * @param title заголовок диалога
     * @return текст надписей и текстовых компонентов диалога, по строке на компонент
     */
    public static String closeDialog(final String title) {
        final JDialog dialog = await(JDialog.class, d -> title.equals(d.getTitle()));
        final StringBuilder text = new StringBuilder();
        collect(dialog, text);
        onEdt(dialog::dispose);
        return text.toString().trim();
    }

    private static void collect(final Component component, final StringBuilder text) {
        if (component instanceof JLabel label && label.getText() != null) {
            text.append(label.getText()).append('\n');
        } else if (component instanceof JTextComponent textComponent) {
            final Document document = textComponent.getDocument();
            try {
                text.append(document.getText(0, document.getLength())).append('\n');
            } catch (final BadLocationException exception) {
                throw new AssertionError(exception);
            }
        }
        if (component instanceof Container container) {
            for (final Component child : container.getComponents()) {
                collect(child, text);
            }
        }
    }
}
