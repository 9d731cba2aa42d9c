/*
 * A base for replication processors that carry a fixed change id and a set of document types to
 * exclude. Subclasses decide how to apply getExcludedTypes in their own filtering, and getChangeId
 * is final so a subclass cannot replace the id.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Базовый класс для процессоров, умеющих игнорировать сущности для определённых типов документа.
 */
abstract class AbstractDocumentTypeFilterProcessor<T> extends AbstractDataProcessor<T> {

    private final String changeId;
    private final Set<DocumentType> documentTypes;

    protected AbstractDocumentTypeFilterProcessor(@NotNull Class<? extends T> processingClass,
                                                  @NotNull String changeId,
                                                  @NotNull DocumentType... documentTypes) {
        super(processingClass);

        this.changeId = changeId;
        // ImmutableSet.copyOf copies the varargs into an immutable set, so duplicates collapse and
        // later writes to a shared array such as EXCLUDED_TYPES do not reach it.
        this.documentTypes = ImmutableSet.copyOf(documentTypes);
    }

    @Override
    public final String getChangeId() {
        return changeId;
    }

    @NotNull
    protected final Set<DocumentType> getExcludedTypes() {
        return documentTypes;
    }
}
