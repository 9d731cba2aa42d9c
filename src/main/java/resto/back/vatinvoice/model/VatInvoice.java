/*
 * Cached invoice entity whose lines are ConsolidatedVatInvoiceItem objects. All fields and
 * behaviour come from AbstractVatInvoice. RootCachedEntity names LoadedDocuments.Loader as its
 * cache loader, and FrontSourceEntity marks the class as a front source entity.
 */
package resto.back.vatinvoice.model;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;

/**
 * Обобщённый счёт-фактура по нескольким заказам клиента: по одной позиции на налоговую категорию.
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@FrontSourceEntity
public class VatInvoice extends AbstractVatInvoice<ConsolidatedVatInvoiceItem> {

    /**
     * No-argument constructor, marked ConstructorWithoutArgs, leaves every inherited field unset.
     */
    @ConstructorWithoutArgs
    protected VatInvoice() {
    }

    public VatInvoice(@org.jetbrains.annotations.NotNull Guid id,
                      @org.jetbrains.annotations.NotNull String documentNumber,
                      @org.jetbrains.annotations.NotNull Date dateIncoming,
                      @org.jetbrains.annotations.NotNull Guid customerId,
                      @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // All five arguments are required non-null and are handed to the parent unchanged.
        super(id, documentNumber, dateIncoming, customerId, department);
    }
}
