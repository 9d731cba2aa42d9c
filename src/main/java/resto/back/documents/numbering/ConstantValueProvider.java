/*
 * A document-number element that returns the same fixed string whatever document type or document
 * is passed. It serves the literal parts of a number.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

/**
 * Элемент номера документа с постоянным значением.
 */
class ConstantValueProvider implements NumberElementValueProvider {
    @NotNull
    private final String value;

    ConstantValueProvider(@NotNull String value) {
        this.value = value;
    }

    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        return value;
    }

    /**
     * Always returns false, since the value never depends on a document.
     */
    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        return false;
    }
}
