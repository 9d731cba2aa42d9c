/*
 * Base mapped superclass for keyed time-table items that come from a document. It stores the
 * source document's id and number, both copied from the document at construction while the
 * applying date goes to the parent. Field access means Hibernate reads and writes these fields
 * directly, and validation requires both to be non-null once persisted.
 */
package resto.chain.menu.dao;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * Основа для цен и проц в документах
 */
@MappedSuperclass
@AccessType("field")
abstract public class DocumentBasedTimeTableItem<TDoc extends AbstractDocument<?>, TItemKey> extends AbstractKeyedTimeTableItem<TItemKey> implements WithDocumentIdNumberNotNull {

    /**
     * Guava function that extracts an item's document id, for use in collection transforms.
     */
    public static final Function<DocumentBasedTimeTableItem<?,?>, Guid> FUNCTION_DOCUMENT_ID = new Function<DocumentBasedTimeTableItem<?,?>, Guid>() {
        @Override
        public Guid apply(DocumentBasedTimeTableItem<?, ?> input) {
            return input.getDocumentId();
        }
    };

    /**
     * The property name must match the documentId field that criteria such as
     * PriceListItem.DOCUMENT_ID query.
     */
    public static final Property<Guid> DOCUMENT_ID = new Property<Guid>("documentId");

    @Column(name = "documentId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid documentId;

    /**
     * Номер проведенного документа.
     * денормализация
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String documentNumber;

    @ConstructorWithoutArgs
    protected DocumentBasedTimeTableItem() {
        // Leaves both fields null until the persistence layer fills them.
        this.documentId = null;
        this.documentNumber = null;
    }

    protected DocumentBasedTimeTableItem(@org.jetbrains.annotations.NotNull TDoc document, Date applyingDate) {
        super(applyingDate);
        this.documentId = document.getId();
        // The number is copied at creation, so later changes to the document are not reflected
        // here.
        this.documentNumber = document.getDocumentNumber();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }
}
