/*
 * Describes a document with typed items, departments, a status, a number, a conception, and
 * created or modified dates. It also declares the operations that save, update or mark the
 * document deleted.
 */
package resto.back.documents;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

public interface Document<T extends DocumentItem> extends MultiDepartmentable {
    Guid getId();
    void saveWithStatus(DocumentStatus status);
    @Nullable
    Conception getConception();
    void setConception(Conception conception);
    @NotNull
    Date getDateIncoming();
    void markDeleted(@Nullable User user, @Nullable Date deleteTime);
    @NotNull
    List<T> getItems();

    DocumentType getType();
    void removeItem(T item);
    void addItem(@NotNull T item);

    DocumentStatus getStatus();
    void setStatus(DocumentStatus status);

    void updating();
    void update();
    void mergeSaveOrUpdate();

    @Nullable
    Date getDateCreated();
    void setDateCreated(Date value);
    void setDateModified(Date value);

    void setDocumentNumber(String documentNumber);

    @NotNull
    String getDocumentNumber();

    /**
     * Redeclared as a Set of departments that may be null.
     */
    @Nullable
    @Override
    Set<DepartmentEntity> getDepartments();
}
