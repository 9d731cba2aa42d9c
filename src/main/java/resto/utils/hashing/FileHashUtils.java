/*
 * Computes SHA-256 sums of files under a directory, optionally per entry inside JAR archives,
 * stores and loads them in sha256sum text format, and diffs two such maps. computeActualSums walks
 * the tree recursively into a sorted path-to-hex map; writeSums and readSums save and load that
 * map; compareHashSums splits the differences into added, modified and missing paths.
 */
package resto.utils.hashing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * SHA-256 суммы файлов (и содержимого JAR-архивов) и файлы сумм в формате sha256sum.
 */
public final class FileHashUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Lines starting with this marker are written as the header and skipped on reading.
     */
    private static final String COMMENT_PREFIX = "#";
    /**
     * Two spaces between hash and path, the layout sha256sum uses in text mode.
     */
    private static final String SEPARATOR = "  ";

    private FileHashUtils() {
    }

    /**
     * Посчитать суммы файлов каталога root рекурсивно.
     *
     * @param ignoreIoExceptions нечитаемые файлы пропускать с предупреждением, а не бросать исключение
     * @param fileFilter         какие файлы учитывать
     * @param dirFilter          в какие подкаталоги заходить
     * @param archiveFilter      для каких из учтённых файлов (JAR) считать суммы записей архива
     *                           (ключ "путь-архива/запись") вместо суммы самого файла
     * @return относительный путь (через '/') -> SHA-256 в hex
     */
    @NotNull
    public static NavigableMap<String, String> computeActualSums(@NotNull File root, boolean ignoreIoExceptions,
                                                                 @NotNull FilenameFilter fileFilter,
                                                                 @NotNull FilenameFilter dirFilter,
                                                                 @NotNull FilenameFilter archiveFilter) {
        final NavigableMap<String, String> result = new TreeMap<>();
        // An empty prefix makes every key relative to root.
        computeSums(root, "", ignoreIoExceptions, fileFilter, dirFilter, archiveFilter, result);
        return result;
    }

    private static void computeSums(@NotNull File dir, @NotNull String prefix, boolean ignoreIoExceptions,
                                    @NotNull FilenameFilter fileFilter, @NotNull FilenameFilter dirFilter,
                                    @NotNull FilenameFilter archiveFilter, @NotNull NavigableMap<String, String> result) {
        final File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be listed; such a directory
        // is skipped silently, even when I/O errors are not ignored.
        if (files == null) {
            return;
        }
        for (File file : files) {
            final String name = file.getName();
            // Paths are joined with '/' whatever the platform separator, e.g. root/lib/a.jar
            // becomes lib/a.jar; listing order does not matter because the TreeMap sorts keys.
            final String path = prefix + name;
            if (file.isDirectory()) {
                // Every filter gets the parent directory and the entry name: dirFilter decides
                // whether to descend, fileFilter which files count, and archiveFilter is checked
                // only for files that passed fileFilter.
                if (dirFilter.accept(dir, name)) {
                    computeSums(file, path + "/", ignoreIoExceptions, fileFilter, dirFilter, archiveFilter, result);
                }
            } else if (fileFilter.accept(dir, name)) {
                try {
                    if (archiveFilter.accept(dir, name)) {
                        putArchiveSums(file, path, result);
                    } else {
                        result.put(path, sha256(file));
                    }
                } catch (IOException e) {
                    // With ignoreIoExceptions false the first unreadable file ends the walk with
                    // the exception from RestoException.rethrow; otherwise it is logged and
                    // skipped, and entries of a failing archive already put stay in the result.
                    if (!ignoreIoExceptions) {
                        throw RestoException.rethrow(e);
                    }
                    LOG.warn.format(e, "Cannot compute hash sum of %s", file);
                }
            }
        }
    }

    private static void putArchiveSums(@NotNull File archive, @NotNull String path,
                                       @NotNull NavigableMap<String, String> result) throws IOException {
        // Only file entries are hashed, each under the archive path plus '/' plus the entry name,
        // e.g. lib/a.jar/x/Y.class; the archive file gets no sum of its own.
        try (JarFile jarFile = new JarFile(archive)) {
            final Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        result.put(path + "/" + entry.getName(), DigestUtils.sha256Hex(in));
                    }
                }
            }
        }
    }

    @NotNull
    private static String sha256(@NotNull File file) throws IOException {
        // try-with-resources closes the stream even when reading for the digest fails.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha256Hex(in);
        }
    }

    /**
     * Записать суммы в формате sha256sum ("хэш  путь"), первой строкой - комментарий.
     */
    public static void writeSums(@NotNull File file, @NotNull Map<String, String> sums, @NotNull String comment) {
        final List<String> lines = new ArrayList<>(sums.size() + 1);
        // The header is "# " plus comment; the remaining lines follow the map's iteration order,
        // which is sorted by path for the maps this class builds.
        lines.add(COMMENT_PREFIX + " " + comment);
        sums.forEach((path, hash) -> lines.add(hash + SEPARATOR + path));
        try {
            // Files.write with UTF-8 and default options creates or truncates the file; a failure
            // is rethrown through RestoException.rethrow.
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Прочитать файл сумм; для отсутствующего или нечитаемого файла - пустой результат.
     *
     * @return путь -> хэш
     */
    @NotNull
    public static NavigableMap<String, String> readSums(@NotNull File file) {
        final NavigableMap<String, String> result = new TreeMap<>();
        // A missing path or a directory reads as no sums rather than as an error.
        if (!file.isFile()) {
            return result;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Only the first space splits the line, so a path may contain spaces: "abc  a
                // b.txt" gives hash abc and path "a b.txt" after trimming; lines without a space,
                // such as blank ones, are skipped.
                final int separator = line.indexOf(' ');
                if (line.startsWith(COMMENT_PREFIX) || separator < 0) {
                    continue;
                }
                // путь после пробела; у sha256sum перед путём может стоять '*' (двоичный режим)
                String path = line.substring(separator + 1).trim();
                if (path.startsWith("*")) {
                    path = path.substring(1);
                }
                // A repeated path overwrites the earlier entry; the hash is stored as written, and
                // compareHashSums ignores its letter case.
                result.put(path, line.substring(0, separator));
            }
        } catch (IOException e) {
            LOG.warn.format(e, "Cannot read hash sums from %s", file);
            // On a read failure partial results are discarded, so the caller gets an empty map, as
            // for a missing file.
            result.clear();
        }
        return result;
    }

    /**
     * Сравнить фактические суммы с ожидаемыми.
     */
    @NotNull
    public static FilesHashValidationResult compareHashSums(@NotNull NavigableMap<String, String> expected,
                                                            @NotNull NavigableMap<String, String> actual) {
        final NavigableMap<String, String> added = new TreeMap<>();
        final NavigableMap<String, String> modified = new TreeMap<>();
        final NavigableMap<String, String> missing = new TreeMap<>();
        // Paths only in actual are added and paths whose hashes differ ignoring case are modified,
        // both keeping the actual hash; paths only in expected are missing with the expected hash.
        actual.forEach((path, hash) -> {
            final String expectedHash = expected.get(path);
            if (expectedHash == null) {
                added.put(path, hash);
            } else if (!expectedHash.equalsIgnoreCase(hash)) {
                modified.put(path, hash);
            }
        });
        expected.forEach((path, hash) -> {
            if (!actual.containsKey(path)) {
                missing.put(path, hash);
            }
        });
        return new FilesHashValidationResult(null, actual, added, modified, missing);
    }
}
