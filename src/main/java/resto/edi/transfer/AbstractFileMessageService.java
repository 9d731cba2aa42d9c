/*
 * Exchanges messages as files in a service directory. Outgoing messages are marshalled to files,
 * and incoming files are unmarshalled, handed to a handler and then moved into a processed or
 * errors subdirectory. Subclasses supply the root directory and the functions for file naming,
 * marshalling and unmarshalling. getFilesPath resolves the root or one of its subdirectories on
 * each call and creates it if needed. runSynchronized serializes work on the directory with one
 * lock per service instance, but the file methods do not take that lock themselves.
 */
package resto.edi.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.xml.bind.DataBindingException;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

import static java.lang.String.format;

public abstract class AbstractFileMessageService<TSendMessage, TReceiveMessage>
        implements MessageService<Path, TSendMessage, TReceiveMessage> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String PROCESSED_MESSAGES_PATH = "processed";
    public static final String ERRORS_MESSAGES_PATH = "errors";
    public static final String SENT_MESSAGES_PATH = "sent";
    public static final String DOWNLOADING_MESSAGES_EXTENSIONS = "downloading";

    public static final int DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS = 60000;

    @NotNull
    private final Supplier<String> serviceDirectoryGetter;

    @NotNull
    private final Function<TSendMessage, String> fileNameFunction;
    @NotNull
    private final BiConsumer<TSendMessage, OutputStream> marshaller;
    @NotNull
    private final BiFunction<InputStream, Class<TReceiveMessage>, TReceiveMessage> unmarshaller;

    /**
     * One lock per instance, shared by every runSynchronized call; because it is reentrant, a
     * runnable may call runSynchronized again on the same thread.
     */
    private final Lock directoryLock = new ReentrantLock();

    protected AbstractFileMessageService(
            @NotNull Function<TSendMessage, String> fileNameFunction,
            @NotNull Supplier<String> serviceDirectoryGetter,
            @NotNull BiConsumer<TSendMessage, OutputStream> marshaller,
            @NotNull BiFunction<InputStream, Class<TReceiveMessage>, TReceiveMessage> unmarshaller) {

        this.serviceDirectoryGetter = serviceDirectoryGetter;
        this.fileNameFunction = fileNameFunction;
        this.marshaller = marshaller;
        this.unmarshaller = unmarshaller;
    }

    /**
     * Выполняет runnable под блокировкой каталога данных, чтобы с файловой
     * системой одновременно работала только одна нить.
     * Если блокировка занята дольше DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS,
     * пишется предупреждение и ожидание продолжается без ограничения по времени.
     *
     * @param runnable Lambda функция для обработки данных файловой системы.
     */
    public void runSynchronized(Runnable runnable) {
        try {
            long startTime = System.currentTimeMillis();

            // Fast path: when the lock is free it is taken at once and nothing is logged.
            if (!directoryLock.tryLock()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(format("Data directory is locked, waiting %d ms...",
                            DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS));
                }

                if (!directoryLock.tryLock(DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    LOG.warn.format("Data directory is still locked, waiting indefinitely...");

                    directoryLock.lock();
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(format("Data directory lock acquired in %d ms",
                            System.currentTimeMillis() - startTime));
                }
            }

            try {
                runnable.run();

            } finally {
                // Released in finally so that a runnable which throws does not leave the directory
                // locked for other threads.
                directoryLock.unlock();
            }

        } catch (InterruptedException e) {
            // Only the timed tryLock can be interrupted here; ReentrantLock.lock ignores
            // interruption.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the final name, replacing any existing
     * file, so the final name never holds a partly written message. For example, a message named
     * a.xml in directory sent is written to root/sent/a.xml.tmp and then moved to root/sent/a.xml.
     */
    @Override
    public Path saveMessage(@Nullable String directory, @NotNull TSendMessage message) throws IOException {
        String fileName = format("%s%s%s", getFilesPath(directory), File.separator, fileNameFunction.apply(message));
        Path filePath = Paths.get(fileName);

        String tmpFileName = fileName + ".tmp";
        Path tmpFilePath = Paths.get(tmpFileName);

        try {
            try (OutputStream os = new FileOutputStream(tmpFileName)) {
                marshaller.accept(message, os);
            }
            Files.move(tmpFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone, so a delete and its log entry
            // happen only when marshalling or the move failed; a failed delete is only logged, so
            // it does not replace the original exception.
            try {
                if (Files.deleteIfExists(tmpFilePath)) {
                    LOG.info(format("Partially saved file was deleted: %s", tmpFilePath.toFile().getAbsolutePath()));
                }
            } catch (IOException ie) {
                LOG.warn.format(ie, "Failed to delete partially saved file: %s", tmpFilePath.toFile().getAbsolutePath());
            }
        }

        return filePath;
    }

    @NotNull
    protected List<File> getAllFiles(@Nullable String directory, @NotNull Pattern pattern) {

        File dir = new File(getFilesPath(directory));

        // RegexFileFilter tests the pattern against file names, and only the direct contents of
        // the directory are listed.
        File[] filesArray = dir.listFiles((java.io.FileFilter) new RegexFileFilter(pattern));

        return Lists.newArrayList(filesArray);
    }

    @NotNull
    protected List<File> getAllFiles(@NotNull Pattern pattern) {

        return getAllFiles(null, pattern);
    }

    @NotNull
    protected TReceiveMessage loadMessageFromFile(@NotNull Class<TReceiveMessage> messageClass,
            @NotNull File xmlFile) {
        TReceiveMessage inMessage;

        // Read failures and binding failures are both rethrown as RestoException, each with its
        // own message naming the file.
        try (InputStream stream = new FileInputStream(xmlFile)) {
            inMessage = unmarshaller.apply(stream, messageClass);

        } catch (IOException e) {
            throw RestoException.wrap(e).format("Failed to read file %s", xmlFile.getAbsolutePath());

        } catch (DataBindingException e) {
            throw RestoException.wrap(e).format("Failed to parse file %s", xmlFile.getAbsolutePath());
        }

        return inMessage;
    }

    /**
     * The file is moved to processed only after the handler returns; if the handler throws, the
     * file stays where it is, and the caller can pass it to saveErrorFile.
     */
    protected void processMessageFromFile(@NotNull TReceiveMessage inMessage, @NotNull File xmlFile,
            @NotNull MessageHandler<TReceiveMessage> handler) {
        handler.handle(inMessage);

        moveFile(xmlFile, PROCESSED_MESSAGES_PATH);
    }

    /**
     * Moves the file into errors first, then writes the stack trace to a companion file with the
     * same name plus an .error suffix; if that file cannot be created, the failure is only logged.
     */
    public void saveErrorFile(File xmlFile, Throwable e) {
        moveFile(xmlFile, ERRORS_MESSAGES_PATH);

        try (PrintStream errFileStream = new PrintStream(
                format("%s/%s.error", getFilesPath(ERRORS_MESSAGES_PATH), xmlFile.getName()))) {
            e.printStackTrace(errFileStream);
        } catch (FileNotFoundException ee) {
            LOG.warn.format(ee, "Failed to write Error description");
        }
    }

    public void moveFile(@NotNull File srcFile, @NotNull String toDirectory) {
        String newFileName = getFilesPath(toDirectory) + File.separator + srcFile.getName();

        LOG.info(format("Move file %s to %s.", srcFile, newFileName));

        File newFile = new File(newFileName);

        // Any file with the same name in the target is deleted first, so a later move overwrites
        // an earlier one. File.renameTo returns false instead of throwing, which is why both
        // results are checked.
        if (newFile.exists() && !newFile.delete()) {
            throw RestoException.format("Failed to delete file: %s", newFileName);
        }

        if (!srcFile.renameTo(new File(newFileName))) {
            throw RestoException.format("Failed to move file %s to %s", srcFile, toDirectory);
        }
    }

    @NotNull
    public String getFilesPath() {
        return getFilesPath(null);
    }

    /**
     * A null directory resolves to the root from serviceDirectoryGetter, and any other value is
     * resolved under the root; the root and the subdirectory are each created if missing.
     */
    @NotNull
    public String getFilesPath(@Nullable String directory) {
        File path
                = (directory == null)
                ? new File(this.serviceDirectoryGetter.get())
                : new File(getFilesPath() + File.separator + directory);

        if (!path.exists() && !path.mkdirs()) {
            throw RestoException.format("Failed to create directory %s", directory);
        }

        return path.getPath();
    }
}
