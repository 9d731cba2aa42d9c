/*
 * A hash key made of a document type and the Guid of a corporated entity; the Guid is null when
 * there is no entity. Equality compares ids, not entity objects, so two instances of the same
 * entity give equal keys.
 */
package resto.back.documents.numbering;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.db.Guid;

class IndexKey {

    @Nullable
    private final Guid corporatedEntityId;

    @NotNull
    private final DocumentType documentType;

    IndexKey(@NotNull DocumentType documentType, @Nullable CorporatedEntity corporatedEntity) {
        // Only the id is kept, so the key holds no reference to the entity itself.
        this.corporatedEntityId = (corporatedEntity == null)? null: corporatedEntity.getId();
        this.documentType = documentType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(documentType, corporatedEntityId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        IndexKey that = (IndexKey) obj;

        // Document types are compared by reference. Objects.equal treats two null ids as equal, so
        // keys with no entity match whenever their types match.
        return this.documentType == that.documentType && Objects.equal(this.corporatedEntityId, that.corporatedEntityId);
    }

    @Override
    public String toString() {
        return String.format("{%s, %s}", documentType, corporatedEntityId);
    }

    @Nullable
    public Guid getCorporatedEntityId() {
        return corporatedEntityId;
    }

    @NotNull
    public DocumentType getDocumentType() {
        return documentType;
    }
}
