/*
 * Captures per-start server facts at construction: a fresh instance id, the start time, the
 * default time zone and a snapshot of the settings file. It also resolves paths against the server
 * home. getProperty reads the JVM system property first and the snapshot second.
 * loadPropertiesFromFile and saveProperties work on the file directly and leave the snapshot
 * unchanged, so saved values reach getProperty only through a new instance.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.SystemEnvironment;
import resto.db.Guid;
import resto.server.RuntimeContext;
import resto.utils.log4j.RestoLogger;

/**
 * Окружение сервера: домашний каталог, файл настроек {@value #PROPERTIES_FILE_NAME}, время запуска.
 * Системные свойства JVM перекрывают значения из файла.
 */
public class RestoEnvironment implements SystemEnvironment {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String PROPERTIES_FILE_NAME = "resto.properties";

    @NotNull
    private final Guid instanceId = Guid.next();

    private final long startTimeMillis = System.currentTimeMillis();

    @NotNull
    private final TimeZone serverTimeZone = TimeZone.getDefault();

    @NotNull
    private final Properties fileProperties;

    public RestoEnvironment() throws IOException {
        // A read error here makes construction fail with IOException; a missing file just yields
        // zero properties.
        fileProperties = loadPropertiesFromFile();
        LOG.info.format("Server home: %s, %d properties loaded from %s", getRestoServerHome(), fileProperties.size(), PROPERTIES_FILE_NAME);
    }

    @NotNull
    @Override
    public Guid getInstanceId() {
        return instanceId;
    }

    public Date getStartTimeMillis() {
        // Wraps the stored millis in a new Date on each call, so a caller that changes the Date
        // doesn't touch the stored time.
        return new Date(startTimeMillis);
    }

    /** Часовой пояс сервера на момент запуска. */
    @NotNull
    public TimeZone getServerTimeZone() {
        return serverTimeZone;
    }

    @NotNull
    @Override
    public String getRestoServerHome() {
        return RuntimeContext.getRuntimeContext().getRestoServerHome();
    }

    @NotNull
    @Override
    public File getRestoHomeFile(@NotNull String path) {
        File file = new File(path);
        // Absolute paths are used as given. A relative one such as logs resolves to <home>/logs.
        return file.isAbsolute() ? file : new File(getRestoServerHome(), path);
    }

    @NotNull
    @Override
    public File makeRestoHomeDir(@NotNull String path) {
        File dir = getRestoHomeFile(path);
        // An existing directory passes; otherwise mkdirs also creates missing parents. If the path
        // exists as a plain file, both checks fail and RestoException is thrown.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw RestoException.format("Cannot create directory %s", dir);
        }
        return dir;
    }

    @NotNull
    private File getPropertiesFile() {
        return getRestoHomeFile(PROPERTIES_FILE_NAME);
    }

    /** Значение настройки при запуске: системное свойство JVM или значение из файла. */
    @Nullable
    public String getProperty(@NotNull String name) {
        String value = System.getProperty(name);
        // A system property set to an empty string still wins over the file here and comes back
        // empty. RestoProperties then treats it as unset and uses its default.
        return value != null ? value : fileProperties.getProperty(name);
    }

    /** Читает файл настроек заново; если файла нет, настройки пусты. */
    @NotNull
    public Properties loadPropertiesFromFile() throws IOException {
        Properties properties = new Properties();
        File file = getPropertiesFile();
        // The check uses isFile rather than exists, so a directory with the file's name reads as
        // no settings.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** Дописывает настройки в файл, сохраняя остальные. */
    public synchronized void saveProperties(@NotNull Properties changes) throws IOException {
        // Reads the file anew rather than using the snapshot, so edits made to the file since
        // startup survive. Keys in changes override existing ones; no key can be removed this way.
        Properties properties = loadPropertiesFromFile();
        properties.putAll(changes);
        try (OutputStream out = Files.newOutputStream(getPropertiesFile().toPath())) {
            // store rewrites the whole file, dropping its comments and original key order.
            properties.store(out, null);
        }
        LOG.info.format("Saved properties %s to %s", changes.stringPropertyNames(), getPropertiesFile());
    }
}
