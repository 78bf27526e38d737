package ru.norsalia.r77.bk.pkcs11;

import com.sun.jna.Native;

import java.io.File;

import ru.norsalia.r77.bk.utils.CryptoToken;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * Класс для работы с PKCS#11 интерфейсом.
 */
public final class Pkcs11Library {

    /**
     * Возвращает ссылку на экземпляр интерфейса PKCS#11. Если библиотеку не удалось загрузить по имени,
     * она ищется в рабочем каталоге приложения.
     *
     * @param token токен, для работы с которым необходимо загрузить библиотеку.
     * @return экземпляр интерфейса PKCS#11.
     */
    private static Pkcs11 load(final CryptoToken token) {
        final String library = token.getCryptoLibrary().getValue();
        try {
            // The first attempt resolves the bare name through the platform's native search path.
            // A load failure arrives as an Error, not an Exception.
            return Native.load(library, Pkcs11.class);
        } catch (Error e) {
            try {
                // The fallback accepts any file in the working directory whose name contains the
                // library name, letter case aside.
                final File[] files = new File(System.getProperty("user.dir")).listFiles((dir, name) ->
                        name.toLowerCase().contains(library.toLowerCase()));
                // No match, or several ambiguous matches, takes the same path as a failed load.
                if (files == null || files.length != 1)
                    throw new RuntimeException();
                return Native.load(files[0].getAbsolutePath(), Pkcs11.class);
            } catch (Error | Exception ex) {
                // Every failure, native or Java, surfaces as one Error naming the token.
                throw new Error("Не удалось найти драйвер для работы с " + token.getTokenName());
            }
        }
    }

    /**
     * Возвращает экземпляр интерфейса PKCS#11 для указанного токена.
     *
     * @param token токен, для работы с которым необходимо загрузить библиотеку.
     * @return {@code load(token)}
     */
    public static Pkcs11 getPkcs11Interface(final CryptoToken token) {
        return load(token);
    }
}
