/*
 * Pairs one corporated entity with a map of autoincrement values per document type, as a plain
 * data holder for serialization. The public constructor stores the given map reference as is, and
 * the getter hands out only a read-only view of it.
 */
package resto.back.documents.numbering;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Вспомогательный класс для сериализации
 */
@DataClass
public class DocumentNumberingAutoincrementValues {

    @NotNull
    private CorporatedEntity corporatedEntity;

    @NotNull
    private Map<DocumentType, Integer> autoincrementValuesByType;

    @ConstructorWithoutArgs
    protected DocumentNumberingAutoincrementValues() {
    }

    public DocumentNumberingAutoincrementValues(@NotNull CorporatedEntity corporatedEntity, @NotNull Map<DocumentType, Integer> autoincrementValuesByType) {
        this.corporatedEntity = corporatedEntity;
        this.autoincrementValuesByType = autoincrementValuesByType;
    }

    @NotNull
    public CorporatedEntity getCorporatedEntity() {
        return corporatedEntity;
    }

    @NotNull
    public Map<DocumentType, Integer> getAutoincrementValuesByType() {
        // This is a view, not a copy: later changes to the map passed to the constructor still
        // show through it.
        return Collections.unmodifiableMap(autoincrementValuesByType);
    }
}
