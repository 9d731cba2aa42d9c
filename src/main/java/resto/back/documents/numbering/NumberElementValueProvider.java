package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

/**
 * Провайдеры для элеметов ДоРМ, зависящих от работы со спец. реквизитами
 */
interface NumberElementValueProvider {

    /**
     *
     * @param documentType тип документа, значение для которого ищем
     * @param document документ, в котором содержатся специальные реквизиты
     * @return значение, которое нужно присвоить ДоРМ
     */
    @NotNull
    String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document);

    /**
     * Изменились ли спецрваквизиы между двумя документами
     */
    boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc);
}
