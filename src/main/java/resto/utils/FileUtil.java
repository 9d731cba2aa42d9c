/*
 * Groups helpers for files and streams: path resolution, UTF-8 text reading and writing, renaming
 * to a free numbered name, gzip packing, unpacking a gzip file or the first file of a zip archive,
 * and disk space and size formatting. Helpers that do not declare IOException rethrow failures as
 * RestoException with the path in the message. loadStream, loadReader and createGZipFile pass
 * IOException to the caller. The megabyte constant is the only state the helpers share.
 */
package resto.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Работа с файлами и потоками.
 */
public final class FileUtil {
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private FileUtil() {
    }

    /** Путь относительно base; абсолютный путь остаётся как есть. */
    @NotNull
    public static File resolvePath(@NotNull String base, @NotNull String path) {
        File file = new File(path);
        // For example, base "/data" with "logs/a.txt" gives /data/logs/a.txt, while "/tmp/a.txt"
        // is returned unchanged.
        return file.isAbsolute() ? file : new File(base, path);
    }

    public static boolean isFileExist(@NotNull String path) {
        // True only for an existing regular file, so a directory at that path gives false.
        return new File(path).isFile();
    }

    /** Создаёт каталог со всеми родительскими; ошибка, если создать не удалось. */
    public static void checkedMakeDir(@NotNull File dir) {
        // isDirectory is checked first because mkdirs also returns false when the directory
        // already exists, which would otherwise be reported as an error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw RestoException.format("Cannot create directory %s", dir.getAbsolutePath());
        }
    }

    @NotNull
    public static byte[] loadStream(@NotNull InputStream stream) throws IOException {
        // Reads to the end but does not close the stream, so closing stays with the caller, unlike
        // in loadReader.
        return IOUtils.toByteArray(stream);
    }

    @NotNull
    public static String loadReader(@NotNull Reader reader) throws IOException {
        try {
            return IOUtils.toString(reader);
        } finally {
            // The reader is closed even when reading fails, so the caller hands over ownership of
            // it.
            reader.close();
        }
    }

    /** Содержимое файла в UTF-8. */
    @NotNull
    public static String getFileContents(@NotNull File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Cannot read file %s", file.getAbsolutePath());
        }
    }

    /** Записывает текст в файл в UTF-8. */
    public static void putFileContents(@NotNull File file, @NotNull String contents) {
        try {
            FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Cannot write file %s", file.getAbsolutePath());
        }
    }

    /** Переименовывает файл в первое свободное имя вида base.1, base.2, ... */
    @NotNull
    public static File renameFileToSomeNew(@NotNull File file, @NotNull File base) {
        File target;
        int i = 1;
        do {
            // Numbering starts at 1 and rises until a name is free; with base.1 and base.2
            // present, the target is base.3.
            target = new File(base.getPath() + "." + i++);
        } while (target.exists());
        // renameTo reports failure only through its boolean result, so that result is turned into
        // an exception here.
        if (!file.renameTo(target)) {
            throw RestoException.format("Cannot rename %s to %s", file.getAbsolutePath(), target.getAbsolutePath());
        }
        return target;
    }

    /** Сжимает файл в gzip. */
    public static void createGZipFile(@NotNull String sourcePath, @NotNull String targetPath) throws IOException {
        // try-with-resources closes both streams, and closing the GZIPOutputStream writes the gzip
        // trailer, so the target is complete only after this block ends.
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(targetPath))) {
            IOUtils.copy(in, out);
        }
    }

    /** Распаковывает первый файл zip-архива или gzip-файл в target. */
    public static void unpackZipOrGZip(@NotNull File archive, @NotNull File target) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(archive));
             OutputStream out = new FileOutputStream(target)) {
            // Marks the start so the two peeked bytes can be read again after reset;
            // BufferedInputStream supports mark, which a bare FileInputStream does not.
            in.mark(2);
            // 0x1f 0x8b is the gzip signature; if the first byte differs, && skips the second
            // read, and reset rewinds either way.
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            if (gzip) {
                IOUtils.copy(new GZIPInputStream(in), out);
            } else {
                // Any input without the gzip signature is read as a zip archive.
                ZipInputStream zip = new ZipInputStream(in);
                ZipEntry entry = zip.getNextEntry();
                // Directory entries are skipped so that the first file entry is the one copied;
                // all later entries are ignored.
                while (entry != null && entry.isDirectory()) {
                    entry = zip.getNextEntry();
                }
                if (entry == null) {
                    // Reached for an archive that is empty or holds only directories.
                    throw RestoException.format("Archive %s contains no files", archive.getAbsolutePath());
                }
                // Reading a ZipInputStream yields only the current entry's data and stops at its
                // end.
                IOUtils.copy(zip, out);
            }
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Cannot unpack %s to %s", archive.getAbsolutePath(), target.getAbsolutePath());
        }
    }

    public static long getFreeSpaceMb(@NotNull File path) {
        // Integer division rounds down, so 1.5 MB of usable space reports 1.
        return path.getUsableSpace() / BYTES_PER_MEGABYTE;
    }

    /** Корень файловой системы, на которой лежит путь (например "C:\"). */
    @NotNull
    public static String getRootPartitionName(@NotNull File path) {
        // Made absolute first so that a relative path also climbs to a root; for /var/log/app the
        // loop ends at "/".
        File root = path.getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root.getPath();
    }

    /** Размер в мегабайтах, целым числом, без единицы измерения. */
    @NotNull
    public static String formatSizeAsMegabytes(long bytes) {
        // Integer division truncates: 1572864 bytes, which is 1.5 MB, gives "1".
        return Long.toString(bytes / BYTES_PER_MEGABYTE);
    }

    /** Размер в мегабайтах с двумя знаками после запятой, без единицы измерения. */
    @NotNull
    public static String formatSizeAsMegabytes2(long bytes) {
        // Formats with the default locale, so the decimal separator may be a comma; 1572864 bytes
        // gives "1.50" or "1,50".
        return String.format("%.2f", (double) bytes / BYTES_PER_MEGABYTE);
    }

    /** MIME-тип по первым байтам данных или null. */
    @Nullable
    public static String guessContentTypeFromStream(@NotNull byte[] data) {
        try {
            // Looks only at leading bytes of the data and returns null when no known signature
            // matches.
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Cannot read data");
        }
    }
}
