package resto.utils.log4j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Вывод в лог недавних отчётов о падении JVM (файлы hs_err_pid*.log в рабочем каталоге).
 */
public final class CrashLogUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Отчёты старше этого срока не выводятся. */
    private static final long RECENT_MILLIS = TimeUnit.DAYS.toMillis(1);

    private CrashLogUtil() {
    }

    /**
     * Выводит отчёты за последние сутки; ошибки только логируются.
     *
     * @param format TEXT - текст отчёта как есть, JSON - одной строкой JSON с именем файла и текстом
     */
    public static void tryLogRecentCrashes(@NotNull String format) {
        try {
            // Only the working directory is searched, which is where the JVM writes hs_err_pid
            // files by default.
            File[] files = new File(System.getProperty("user.dir"))
                    .listFiles((dir, name) -> name.startsWith("hs_err_pid") && name.endsWith(".log"));
            // listFiles returns null when the directory cannot be listed.
            if (files == null) {
                return;
            }
            // The window reaches one day back from now, which is 86,400,000 ms.
            long minModified = System.currentTimeMillis() - RECENT_MILLIS;
            for (File file : files) {
                // lastModified is 0 for a file that has vanished, so such a file is skipped.
                if (file.lastModified() >= minModified) {
                    logCrash(file, format);
                }
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot log recent JVM crashes");
        }
    }

    private static void logCrash(File file, String format) throws java.io.IOException {
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // Any format other than JSON, in any letter case, prints the text form.
        if ("JSON".equalsIgnoreCase(format)) {
            // LinkedHashMap keeps "file" before "crashLog" in the JSON; Gson escapes line breaks,
            // so the whole report fits one log line.
            Map<String, String> json = new LinkedHashMap<>();
            json.put("file", file.getAbsolutePath());
            json.put("crashLog", text);
            LOG.warn.format("Recent JVM crash: %s", new Gson().toJson(json));
        } else {
            LOG.warn.format("Recent JVM crash log %s:%n%s", file.getAbsolutePath(), text);
        }
    }
}
