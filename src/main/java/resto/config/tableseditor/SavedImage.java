/*
 * Cached, persisted holder of one saved image's raw bytes, its SHA-256 checksum and an optional
 * date when the image was found to be unused. The constructor and setData both derive the checksum
 * from the bytes, and the table indexes support lookups by that date and by id together with
 * checksum.
 */
package resto.config.tableseditor;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.HashUtils;

@Entity
@DataClass(convert = false)
@TableIndexes({
        @TableIndex(columnNames = {"usageNotFoundDate"}),       // для быстрого поиска и удаления
        @TableIndex(columnNames = {"id", "checkSum"}),         // для быстрого поиска
})
@AccessType("field")
public class SavedImage extends CachedEntity {
    // Property handle naming the checkSum field.
    public static final Property<String> CHECK_SUM = new Property<>("checkSum");

    @NotNull
    @Type(type = "resto.db.hibernate.type.BinaryType")
    @org.jetbrains.annotations.NotNull
    private byte[] data;

    @org.jetbrains.annotations.NotNull
    private String checkSum;

    /**
     * Дата и время, когда было обнаружено, что изображение больше никем не используется.
     */
    @DefaultNull
    @Nullable
    private Date usageNotFoundDate;

    // No-argument constructor for the persistence framework; the fields stay null until the entity
    // is loaded, despite the not-null annotations.
    protected SavedImage() {
        data = null;
        checkSum = null;
    }

    public SavedImage(Guid id, @org.jetbrains.annotations.NotNull byte[] data) {
        super(id);
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    // Always reports zero items.
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public byte[] getData() {
        return data;
    }

    public void setData(@org.jetbrains.annotations.NotNull byte[] data) {
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    @org.jetbrains.annotations.NotNull
    public String getCheckSum() {
        return checkSum;
    }

    // Overwrites the checksum without checking it against data, so the two can differ until
    // setData runs again.
    public void setCheckSum(@org.jetbrains.annotations.NotNull String checkSum) {
        this.checkSum = checkSum;
    }

    @Nullable
    public Date getUsageNotFoundDate() {
        return usageNotFoundDate;
    }

    public void setUsageNotFoundDate(@Nullable Date usageNotFoundDate) {
        this.usageNotFoundDate = usageNotFoundDate;
    }
}
