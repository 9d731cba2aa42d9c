/*
 * Hibernate entity behind the binary storage service: one row per stored blob, with an optional
 * indexed uri, a non-null byte array and embedded created and modified audit info. The public
 * static property constants name the mapped paths, including the nested createdInfo.* and
 * modifiedInfo.* ones, so that criteria queries can refer to them.
 */
package resto.back.storage;

import java.util.Arrays;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;

@DataClass(convert = false)
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "uri"))
public class DataItem extends CachedEntity {
    /**
     * Может быть равен null
     */
    @DefaultNull
    private String uri;
    /**
     * Criteria handle for the uri column, used for equality lookups and projections.
     */
    public static final ComparableProperty<String> URI = new ComparableProperty<String>("uri");

    @NotNull
    @Type(type = "resto.db.hibernate.type.BinaryType")
    private byte[] data;

    /**
     * The embedded OperationInfo's date and user map to dateCreated/userCreated here and to
     * dateModified/userModified below, so both audit records fit in one row.
     */
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "date", column = @Column(name = "dateCreated")), @AttributeOverride(name = "user", column = @Column(name = "userCreated"))})
    @DefaultNull
    private OperationInfo createdInfo;
    public static final Property<User> USER_CREATED = new Property<User>("createdInfo.user");
    public static final Property<Date> DATE_CREATED = new Property<Date>("createdInfo.date");

    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "date", column = @Column(name = "dateModified")), @AttributeOverride(name = "user", column = @Column(name = "userModified"))})
    @DefaultNull
    private OperationInfo modifiedInfo;
    public static final Property<User> USER_MODIFIED = new Property<User>("modifiedInfo.user");
    public static final ComparableProperty<Date> DATE_MODIFIED = new ComparableProperty<Date>("modifiedInfo.date");

    protected DataItem() {
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach the entity; a null
     * array stays null, as the metadata-only loader builds it.
     */
    public DataItem(Guid id, String uri, byte[] data) {
        super(id);
        this.uri = uri;
        if (data != null) {
            this.data = Arrays.copyOf(data, data.length);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getItemsCount() {
        return 0;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createdInfo) {
        this.createdInfo = createdInfo;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }
}
