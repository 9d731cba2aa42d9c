/*
 * Wraps the list of files to fetch as one persisted value, used as the downloads field of
 * ServerUpgradeSettings.
 */
package resto.front.upgrade.settings;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.utils.collect.CollectionsUtil;

@DataClassEntityField
public class FileDownloadBatch {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<FileDownloadItem> files;

    public FileDownloadBatch() {
        files = new ArrayList<>();
    }

    /**
     * Stores the given list as is, and getFiles returns that same list, so changes callers make to
     * it change the batch.
     */
    public FileDownloadBatch(@org.jetbrains.annotations.NotNull List<FileDownloadItem> files) {
        this.files = files;
    }

    @org.jetbrains.annotations.NotNull
    public List<FileDownloadItem> getFiles() { return files; }

    @Override
    public String toString() {
        // Prints the list size from CollectionsUtil.tryGetSize, not the items themselves.
        return MoreObjects.toStringHelper(this)
                .add("files", CollectionsUtil.tryGetSize(files))
                .toString();
    }
}
