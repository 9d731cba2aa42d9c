/*
 * Keeps one process-wide set of staged properties and merges it into the emergency file on demand.
 * setProperty only records a value in memory; saveProperties reads the current file, overlays
 * every staged value and rewrites the file. Both methods lock the single instance, so a save sees
 * a consistent set.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.server.RuntimeContext;

/**
 * Аварийные настройки для восстановления системы (например, хеш пароля системного администратора).
 * Хранятся отдельно от базы в файле {@value #FILE_NAME} в домашнем каталоге сервера.
 */
public class RestoEmergencyProperties {

    public static final String FILE_NAME = "emergency.properties";

    private static final RestoEmergencyProperties INSTANCE = new RestoEmergencyProperties();

    private final Properties properties = new Properties();

    private RestoEmergencyProperties() {
    }

    public static RestoEmergencyProperties getInstance() {
        return INSTANCE;
    }

    public synchronized void setProperty(@NotNull String name, @NotNull String value) {
        // Staged values stay in memory after a save, so each later save writes them again.
        properties.setProperty(name, value);
    }

    public synchronized void saveProperties() throws IOException {
        // The server home directory is looked up from the runtime context on each save.
        File file = new File(RuntimeContext.getRuntimeContext().getRestoServerHome(), FILE_NAME);
        Properties merged = new Properties();
        // File keys that aren't staged are kept. A read failure throws before the file is opened
        // for writing, so the old file stays intact.
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                merged.load(in);
            }
        }
        merged.putAll(properties);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            // Properties.store rewrites the whole file, dropping old comments and key order and
            // adding a timestamp comment line.
            merged.store(out, null);
        }
    }
}
