package ru.norsalia.r77.bk.configuration;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.Month;

import ru.norsalia.r77.bk.utils.CryptoToken;

/**
 * Программная настройка, реализует сохранение в файловую систему данных пользователя
 */
public final class SoftwareConfiguration implements Serializable {
    private static final String CURRENT_DIRECTORY_PATH = System.getProperty("user.dir");
    private static final String SAVE_PATH = System.getProperty("java.io.tmpdir");
    private static final String CONFIGURATION_FILE = "signer-gui-config.tmp";

    private static SoftwareConfiguration configuration;

    private final LocalDate startDate;
    private CryptoToken cryptoToken;
    private boolean attached;
    private String currentDirectoryPath;
    private transient File[] files;

    /**
     * Защита от инициализации вне данного класса
     */
    private SoftwareConfiguration() {
        startDate = LocalDate.of(2022, Month.OCTOBER, 24);
        cryptoToken = CryptoToken.JACARTA_2_SE;
        attached = false;
        currentDirectoryPath = CURRENT_DIRECTORY_PATH;
    }

    /**
     * Сохранение пользовательского ключевого носителя
     *
     * @param cryptoToken пользовательский ключевой носитель
     */
    public void setCryptoToken(final CryptoToken cryptoToken) {
        this.cryptoToken = cryptoToken;
    }

    /**
     * Сохранение пользовательского пути, откуда были взяты файлы
     *
     * @param currentDirectoryPath пользовательский путь
     */
    public void setCurrentDirectoryPath(final String currentDirectoryPath) {
        this.currentDirectoryPath = currentDirectoryPath;
    }

    /**
     * Сохранение настройки файлового хранилища
     *
     * @param attached {@code true} если данные файла вкладываются в подпись, иначе подпись хранится отдельно
     */
    public void setAttached(final boolean attached) {
        this.attached = attached;
    }

    /**
     * Сохранение пользовательских файлов
     *
     * @param files список файлов
     */
    public void setFiles(final File[] files) {
        this.files = files;
    }

    /**
     * Получение начальной даты, раньше которой системное время считается неверным
     *
     * @return начальная дата
     */
    public LocalDate getStartDate() {
        return startDate;
    }

    /**
     * Загрузка пользовательского Ключевого носителя
     *
     * @return пользовательский Ключевой носитель
     */
    public CryptoToken getCryptoToken() {
        return cryptoToken;
    }

    /**
     * Загрузка пользовательского пути, откуда были взяты файлы
     *
     * @return пользовательский путь
     */
    public String getCurrentDirectoryPath() {
        return currentDirectoryPath;
    }

    /**
     * Загрузка настройки файлового хранилища
     *
     * @return {@code true} если данные файла вкладываются в подпись, иначе подпись хранится отдельно
     */
    public boolean isAttached() {
        return attached;
    }

    /**
     * Загрузка пользовательских файлов
     *
     * @return список файлов
     */
    public File[] getFiles() {
        return files;
    }

    /**
     * Сохранение результатов пользовательской конфигурации
     */
    public void save() {
        try (final ObjectOutputStream objectOutputStream = new ObjectOutputStream(Files
                .newOutputStream(new File(SAVE_PATH, CONFIGURATION_FILE).toPath(), StandardOpenOption.CREATE))) {
            objectOutputStream.writeObject(this);
        } catch (final IOException exception) {
            // Ошибка сохранения настройки игнорируется
        }
    }

    /**
     * Получение уникальной сохраненной настройки
     *
     * @return экземпляр настройки
     */
    public static SoftwareConfiguration getInstance() {
        if (configuration == null) {
            try (final ObjectInputStream objectInputStream = new ObjectInputStream(Files
                    .newInputStream(new File(SAVE_PATH, CONFIGURATION_FILE).toPath()))) {
                // Из общего временного каталога читаются только классы самой настройки, прочие отвергаются
                objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        SoftwareConfiguration.class.getName() + ";" + CryptoToken.class.getName()
                                + ";java.lang.Enum;java.time.Ser;java.time.LocalDate;!*"));
                return configuration = (SoftwareConfiguration) objectInputStream.readObject();
            } catch (final IOException | ClassNotFoundException exception) {
                return configuration = new SoftwareConfiguration();
            }
        }
        return configuration;
    }
}
