/*
 * Transport form of a stored item as the storage service returns it: the bytes travel as a Base64
 * string together with the id, the optional uri and the audit info. The constructor sets id, uri
 * and data; after that only the audit fields can be set.
 */
package resto.back.storage;

import org.hibernate.validator.NotNull;

import resto.caller.OperationInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
public class DataItemDTO {
    @NotNull
    private Guid id;
    @DefaultNull
    private String uri;
    /**
     * Null when the DTO was built from a metadata-only query.
     */
    @NotNull
    private String data;

    @DefaultNull
    private OperationInfo createdInfo;
    @DefaultNull
    private OperationInfo modifiedInfo;

    protected DataItemDTO() {
    }

    public DataItemDTO(Guid id, String uri, String data) {
        this.id = id;
        this.uri = uri;
        this.data = data;
    }

    public Guid getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public String getData() {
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
