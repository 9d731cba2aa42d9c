package resto.utils.hashing;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Результат сверки хэш-сумм файлов с ожидаемыми: добавленные, изменённые и отсутствующие файлы
 * (путь -> хэш) либо сообщение о том, почему сверка невозможна.
 */
public class FilesHashValidationResult {

    @Nullable
    private final String message;
    @NotNull
    private final NavigableMap<String, String> allFiles;
    @NotNull
    private final NavigableMap<String, String> addedFiles;
    @NotNull
    private final NavigableMap<String, String> modifiedFiles;
    @NotNull
    private final NavigableMap<String, String> missingFiles;

    /**
     * Сверка невозможна.
     */
    public FilesHashValidationResult(@NotNull String message) {
        // Empty maps keep the getters non-null when only a message is known; such a result is
        // never valid.
        this(message, new TreeMap<>(), new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
    }

    /**
     * Maps are stored as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public FilesHashValidationResult(@Nullable String message,
                                     @NotNull NavigableMap<String, String> allFiles,
                                     @NotNull NavigableMap<String, String> addedFiles,
                                     @NotNull NavigableMap<String, String> modifiedFiles,
                                     @NotNull NavigableMap<String, String> missingFiles) {
        this.message = message;
        this.allFiles = allFiles;
        this.addedFiles = addedFiles;
        this.modifiedFiles = modifiedFiles;
        this.missingFiles = missingFiles;
    }

    /** @return сверка выполнена и расхождений нет */
    public boolean isValid() {
        // A message alone makes the result invalid even with no differences; allFiles takes no
        // part in the check.
        return message == null && addedFiles.isEmpty() && modifiedFiles.isEmpty() && missingFiles.isEmpty();
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /** @return все найденные файлы с их хэшами */
    @NotNull
    public NavigableMap<String, String> getAllFiles() {
        // Read-only view over the stored map; changes to the underlying map stay visible through
        // it.
        return Collections.unmodifiableNavigableMap(allFiles);
    }

    /** @return файлы, которых нет в ожидаемом списке */
    @NotNull
    public NavigableMap<String, String> getAddedFiles() {
        return Collections.unmodifiableNavigableMap(addedFiles);
    }

    /** @return файлы с хэшем, отличным от ожидаемого */
    @NotNull
    public NavigableMap<String, String> getModifiedFiles() {
        return Collections.unmodifiableNavigableMap(modifiedFiles);
    }

    /** @return ожидаемые, но не найденные файлы */
    @NotNull
    public NavigableMap<String, String> getMissingFiles() {
        return Collections.unmodifiableNavigableMap(missingFiles);
    }

    /**
     * @return "title (N):" и не более maxCount путей по одному на строке
     */
    @NotNull
    public String formatFilesList(@NotNull String title, int maxCount, @NotNull Map<String, String> files) {
        final StringBuilder sb = new StringBuilder();
        // Each piece starts with a line separator, so the three lists concatenate into separate
        // lines.
        sb.append(String.format("%n%s (%d):", title, files.size()));
        int count = 0;
        for (String path : files.keySet()) {
            // With 12 files and maxCount 10, ten paths are listed and then "... and 2 more"; with
            // maxCount 0 a non-empty map shows only that summary line.
            if (count++ >= maxCount) {
                sb.append(String.format("%n  ... and %d more", files.size() - maxCount));
                break;
            }
            sb.append(String.format("%n  %s", path));
        }
        return sb.toString();
    }

    /**
     * @return сообщение либо списки добавленных, изменённых и отсутствующих файлов (не более maxCount в каждом)
     */
    @NotNull
    public String formatDetailedChanges(int maxCount) {
        // A message means no comparison was made, so the lists are not shown.
        if (message != null) {
            return message;
        }
        return formatFilesList("Added", maxCount, addedFiles)
                + formatFilesList("Modified", maxCount, modifiedFiles)
                + formatFilesList("Missing", maxCount, missingFiles);
    }

    @Override
    public String toString() {
        // Detailed output is capped at 10 paths per list.
        return isValid() ? "valid" : formatDetailedChanges(10);
    }
}
