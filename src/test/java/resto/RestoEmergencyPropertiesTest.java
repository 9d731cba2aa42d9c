/*
 * Checks that saving emergency properties keeps entries already stored in the file in the server
 * home: one key is written to the file beforehand, another is set through the API, and both must
 * be in the file after saving.
 */
package resto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import resto.server.RuntimeContext;

/** Аварийные настройки в файле домашнего каталога сервера. */
public class RestoEmergencyPropertiesTest {

    @Rule
    public final TemporaryFolder home = new TemporaryFolder();

    @Test
    public void saveKeepsStoredProperties() throws Exception {
        File file = new File(home.getRoot(), RestoEmergencyProperties.FILE_NAME);
        // ISO-8859-1 is the encoding Properties.load uses when reading a byte stream, so the
        // pre-existing entry reads back unchanged.
        Files.write(file.toPath(), "restore-note=kept\n".getBytes(StandardCharsets.ISO_8859_1));
        String userDir = System.getProperty("user.dir");
        // Points the console context at the temporary folder; the finally block restores user.dir
        // so later code in the same JVM sees the old value.
        System.setProperty("user.dir", home.getRoot().getAbsolutePath());
        try {
            RuntimeContext.setRuntimeContext(RuntimeContext.createConsoleContext(false));
            RestoEmergencyProperties.getInstance().setProperty("sysadmin-pass-hash", "hash");
            RestoEmergencyProperties.getInstance().saveProperties();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            saved.load(in);
        }
        // The key written before the save must survive alongside the newly set one.
        assertEquals("kept", saved.getProperty("restore-note"));
        assertEquals("hash", saved.getProperty("sysadmin-pass-hash"));
    }
}
