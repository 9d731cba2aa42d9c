/*
 * Describes one file to fetch: the URL it comes from, the local path to save it to, and an
 * optional size and SHA-256 sum. Fields are final, so an item is fixed once built; items are
 * grouped in a FileDownloadBatch.
 */
package resto.front.upgrade.settings;

import com.google.common.base.MoreObjects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class FileDownloadItem {
    /** Местный путь на сервере, куда будет сохранён файл. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String localFileName;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String downloadUrl;
    /**
     * May be null, as may sha256sum; the four-argument constructor accepts null for both.
     */
    @Nullable
    private final Long size;
    @Nullable
    private final String sha256sum;

    /**
     * Leaves every field null, including localFileName and downloadUrl, so their getters can
     * return null for an instance built this way despite the not-null marks.
     */
    @ConstructorWithoutArgs
    public FileDownloadItem() {
        this.localFileName = null;
        this.downloadUrl = null;
        this.size = null;
        this.sha256sum = null;
    }

    public FileDownloadItem(@org.jetbrains.annotations.NotNull String localFileName, @org.jetbrains.annotations.NotNull String downloadUrl, @Nullable Long size, @Nullable String sha256sum) {
        this.localFileName = localFileName;
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.sha256sum = sha256sum;
    }

    @org.jetbrains.annotations.NotNull
    public String getLocalFileName() { return localFileName; }
    @org.jetbrains.annotations.NotNull
    public String getDownloadUrl() { return downloadUrl; }
    @Nullable
    public Long getSize() { return size; }
    @Nullable
    public String getSha256sum() { return sha256sum; }

    @Override
    public String toString() {
        // The checksum is left out of the text, so two items that differ only in sha256sum print
        // the same.
        return MoreObjects.toStringHelper(this)
                .add("localFileName", localFileName)
                .add("url", downloadUrl)
                .add("size", size)
                .toString();
    }
}
