/*
 * Hibernate entity for one line of an EGAIS external document; it adds no fields or behaviour to
 * AbstractExternalDocumentItem.
 */
package resto.external.egais.model;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.external.AbstractExternalDocumentItem;

/**
 * Позиция внешнего документа ЕГАИС.
 */
@Entity
@AccessType("field")
public class EgaisDocumentItem extends AbstractExternalDocumentItem {

    /**
     * Protected no-argument constructor for use without arguments.
     */
    @ConstructorWithoutArgs
    protected EgaisDocumentItem() {
    }
}
