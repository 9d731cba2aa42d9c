/*
 * A single-constant enum that describes EGAIS external documents to shared code: it names their
 * document and item classes, and the shared number and incoming-date properties used to read them.
 */
package resto.external.egais.model;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.ComparableProperty;
import resto.external.AbstractExternalDocument;
import resto.external.ExternalDocumentTypeInfo;

/**
 * Тип внешних документов ЕГАИС; в core.xml он сопоставлен каждому документу-заглушке ЕГАИС.
 */
public enum EgaisDocumentType implements ExternalDocumentTypeInfo<EgaisDocument, EgaisDocumentItem> {
    /**
     * The only constant, and EgaisDocument.getType returns it.
     */
    INSTANCE;

    @NotNull
    @Override
    public Class<EgaisDocument> getDocumentClass() {
        return EgaisDocument.class;
    }

    @NotNull
    @Override
    public Class<EgaisDocumentItem> getDocumentItemClass() {
        return EgaisDocumentItem.class;
    }

    @Override
    public ComparableProperty<String> getDocumentNumberProperty() {
        // Number and date come from properties of the base class, not from fields specific to
        // EGAIS.
        return AbstractExternalDocument.DOCUMENT_NUMBER;
    }

    @NotNull
    @Override
    public ComparableProperty<Date> getDocumentDateProperty() {
        return AbstractExternalDocument.DATE_INCOMING;
    }
}
