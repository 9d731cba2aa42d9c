package resto.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Вызовы, зависящие от ОС, и запуск внешних программ.
 */
public final class SystemUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private SystemUtil() {
    }

    /**
     * @return windowsValue под Windows, иначе результат otherOs (null, если otherOs нет)
     */
    @Nullable
    public static String callOsSpecific(@Nullable String windowsValue, @Nullable Callable<String> otherOs) {
        // The Windows value is wrapped in a Callable so both overloads share one dispatch.
        return callOsSpecific(() -> windowsValue, otherOs);
    }

    /**
     * @return результат windows под Windows, иначе результат otherOs; null, если для текущей ОС действия нет
     */
    @Nullable
    public static <T> T callOsSpecific(@Nullable Callable<T> windows, @Nullable Callable<T> otherOs) {
        final Callable<T> action = SystemUtils.IS_OS_WINDOWS ? windows : otherOs;
        if (action == null) {
            return null;
        }
        try {
            return action.call();
        } catch (Exception e) {
            // Checked exceptions from the action are passed to RestoException.rethrow and thrown.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Выполнить команду и вернуть её стандартный вывод; код возврата должен быть 0.
     */
    @NotNull
    public static String execStrict(@NotNull String... command) {
        try {
            // stderr is merged into the captured output, so the failure message includes it and an
            // unread error pipe cannot stall the process.
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output is read to the end before waitFor; otherwise a process that fills its pipe
            // would never exit.
            final String output = readAll(process.getInputStream());
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw RestoException.format("Command %s failed with exit code %d: %s", String.join(" ", command), exitCode, output);
            }
            return output;
        } catch (IOException | InterruptedException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Выполнить команду и вернуть её стандартный вывод; поток ошибок и код возврата не учитываются.
     *
     * @return вывод команды или null, если её не удалось запустить
     */
    @Nullable
    public static String execIgnoreStrErr(@NotNull String... command) {
        try {
            // stderr is discarded, so only stdout needs reading and the process cannot block on
            // the error pipe.
            final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            final String output = readAll(process.getInputStream());
            // The exit code is ignored, so the output of a failing command is still returned.
            process.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            LOG.warn.format(e, "Cannot execute %s", String.join(" ", command));
            return null;
        }
    }

    @NotNull
    private static String readAll(@NotNull InputStream stream) throws IOException {
        try (InputStream in = stream) {
            // The text is decoded with the platform default charset, and the stream is closed
            // afterwards.
            return IOUtils.toString(in, Charset.defaultCharset());
        }
    }
}
