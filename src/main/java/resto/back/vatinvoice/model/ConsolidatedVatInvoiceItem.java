/*
 * Invoice line entity that declares no fields of its own. Both constructors pass straight to
 * AbstractVatInvoiceItem, which holds the number, description and tax category.
 */
package resto.back.vatinvoice.model;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

/**
 * Позиция обобщённого счёта-фактуры: суммы всех блюд одной налоговой категории.
 */
@Entity
@AccessType("field")
public class ConsolidatedVatInvoiceItem extends AbstractVatInvoiceItem {

    /**
     * No-argument constructor, marked ConstructorWithoutArgs, for instantiation without field
     * values.
     */
    @ConstructorWithoutArgs
    protected ConsolidatedVatInvoiceItem() {
    }

    /**
     * The id is required; the description and tax category may be null and are passed on
     * unchanged.
     */
    public ConsolidatedVatInvoiceItem(@org.jetbrains.annotations.NotNull Guid id, int num,
                                      @Nullable String description, @Nullable TaxCategory taxCategory) {
        super(id, num, description, taxCategory);
    }
}
