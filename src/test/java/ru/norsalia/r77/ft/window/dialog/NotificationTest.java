/*
 * Checks the title and text of the report dialog that Notification shows after signing, for full
 * success with one or more files, total failure and partial failure.
 */
package ru.norsalia.r77.ft.window.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import ru.norsalia.r77.Ui;

class NotificationTest {

    /**
     * Показ отчета о подписи в отдельном потоке, как это делает подпись файлов, и чтение показанного окна.
     */
    private static String show(final int files, final Map<String, String> unsigned, final String title) {
        // Started on its own thread so the test thread stays free to find and close the dialog.
        new Thread(() -> new Notification(files).showNotificationDisplay(unsigned)).start();
        return Ui.closeDialog(title);
    }

    @Test
    void reportsSuccessErrorOrWarningByHowManyFilesFailed() {
        assertEquals("Файлы успешно подписаны", show(2, Map.of(), "Сообщение"));
        assertEquals("Файл успешно подписан", show(1, Map.of(), "Сообщение"));
        // Both of the two files failed, so the dialog shows a general error instead of a list.
        assertEquals("Ошибка при выполнении операции подписи, повторите попытку",
                show(2, Map.of("a.txt", "Ошибка чтения файла", "b.txt", "Ошибка записи файла"), "Ошибка"));

        // TreeMap sorts the keys, so the lines appear in a fixed order: b.txt, then c.txt.
        final Map<String, String> unsigned = new TreeMap<>(Map.of("b.txt", "Ошибка чтения файла",
                "c.txt", "Ошибка записи файла"));
        final String warning = show(3, unsigned, "Предупреждение");
        // Three files with two unsigned gives "1 из 3".
        assertTrue(warning.contains("Подписано 1 из 3."), warning);
        assertTrue(warning.endsWith("b.txt: Ошибка чтения файла" + System.lineSeparator() + "c.txt: Ошибка записи файла"),
                warning);
    }
}
