/*
 * Writeoff document subtype stored under the "PSWROFF" discriminator; it adds no fields or
 * behaviour, so it only sets these documents apart by type and passes number, date, store and
 * target account to the writeoff base unchanged.
 */
package resto.back.store;

import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.back.accounting.Account;

/**
 * Акт списания, автоматически создаваемый по событиям списания складских остатков с кассы.
 */
@Entity
@AccessType("field")
@DiscriminatorValue("PSWROFF")
public class ProductStockWriteoffDocument extends WriteoffDocument {

    protected ProductStockWriteoffDocument() {
    }

    public ProductStockWriteoffDocument(@org.jetbrains.annotations.NotNull String documentNumber,
                                        @org.jetbrains.annotations.NotNull Date dateIncoming,
                                        @org.jetbrains.annotations.NotNull Store store,
                                        @org.jetbrains.annotations.NotNull Account accountTo) {
        super(documentNumber, dateIncoming, store, accountTo);
    }
}
