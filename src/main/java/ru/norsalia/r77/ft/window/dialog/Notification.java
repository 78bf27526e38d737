package ru.norsalia.r77.ft.window.dialog;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import ru.norsalia.r77.ft.controls.MLabel;
import ru.norsalia.r77.ft.controls.MTextArea;
import ru.norsalia.r77.ft.window.main.Main;

/**
 * <class>Notification</class> отображает уведомления о результатах выполнения работы программы.
 * <p>
 * В зависимости от результатов отображаются следующие окна:
 * <ul>
 * <li>Окно успешного результата - если необработанных файлов нет, файлы успешно подписаны;</li>
 * <li>Окно ошибки - если количество необработанных файлов равно количеству исходных;</li>
 * <li>Окно предупреждения - если количество необработанных файлов не равно количеству исходных.</li>
 * </ul>
 * </p>
 */
public final class Notification {

    /** Количество файлов */
    private final int numberOfFiles;

    /**
     * Объект класса.
     * Результаты выполнения действий.
     * Содержит количество файлов, с которыми осуществлялись действия.
     * @param numberOfFiles Количество исходных файлов
     */
    public Notification(int numberOfFiles) {
        // This is the number of source files, compared against the number of failure entries.
        this.numberOfFiles = numberOfFiles;
    }

    /**
     * Создание модели {@link javax.swing.text.Document} для {@link javax.swing.text.JTextComponent}.
     * @param notifications Коллекция уведомлений
     * @return {@link PlainDocument}
     */
    private PlainDocument createModel(Map<String, String> notifications) {
        final PlainDocument plainDocument = new PlainDocument();
        try {
            // Each entry becomes one "key: value" line, in the map's iteration order. A failed
            // insert skips only that line.
            notifications.entrySet().forEach(entry -> {
                        try {
                            plainDocument.insertString(plainDocument.getLength(),
                                    entry.getKey() + ": " +
                                            entry.getValue() +
                                            System.lineSeparator(),
                                    null);
                        }
                        catch (BadLocationException e) {}
                    }
            );
            // This removes the line separator after the last entry, one or two characters
            // depending on the platform. For an empty map the offset is negative, the exception is
            // swallowed and an empty document is returned.
            plainDocument.replace(plainDocument.getLength() - System.lineSeparator().length(),
                    System.lineSeparator().length(),
                    null,
                    null);
        }
        catch (BadLocationException e) {}
        return plainDocument;
    }

    /**
     * Вывод на экран отчета о результатах операции. При успехе выведется информационное окно, в противном случае
     * (количество необработанных файлов равно количеству всех файлов) выведется уведомление об ошибке,
     * иначе выведется отчет в окне предупреждения и перечень не подписанных файлов.
     * @param notifications Коллекция необработанных файлов
     */
    public void showNotificationDisplay(Map<String, String> notifications) {
        final int numberOfNotifications = notifications.size();

        // Zero failures is checked first, so with numberOfFiles 0 and an empty map the plural success
        // text is shown. All failed gives an error, and anything else gives a warning.
        if (0 == numberOfNotifications)
            new Message.Info(Main.getInstance(), 1 == numberOfFiles ? "Файл успешно подписан" : "Файлы успешно подписаны");
        else if (numberOfFiles == numberOfNotifications)
            new Message.Error(Main.getInstance(), "Ошибка при выполнении операции подписи, повторите попытку");
        else {
            // Signed count is numberOfFiles minus failures, e.g. 5 files with 2 failures gives "3 из 5".
            // The text area shows at most 10 rows, and more entries scroll.
            new Message.Warning(Main.getInstance(),
                    new JComponent[] {
                            new MLabel("<html><body>" +
                                    "Не удалось завершить операцию! Подписано " +
                                    (numberOfFiles - numberOfNotifications) +
                                    " из " +
                                    numberOfFiles +
                                    ".<br>" +
                                    "Необработанные файлы:" +
                                    "</body></html>"),
                            new JScrollPane(new MTextArea(createModel(notifications), null, Math.min(numberOfNotifications, 10), 0))
                    }
            );
        }
    }

}
