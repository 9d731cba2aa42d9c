/*
 * Persisted accounting transaction base that adds a VAT percentage to the fields set by the parent
 * constructor. The percentage may be stored as null. The getter passes the stored value through
 * DecimalUtils.guardNulls, so callers always get a value declared non-null.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionSettings;
import resto.config.Conception;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DecimalUtils;

@Entity
@AccessType("field")
@Inheritance
public abstract class AbstractVatTransaction extends AccountingTransaction
{
    /**
     * Property handle bound to the field name "ndsPercent", so queries can compare transactions on
     * the VAT percentage.
     */
    public static final ComparableProperty<BigDecimal> NDS_PERCENT = new ComparableProperty<BigDecimal>("ndsPercent");

    /**
     * Null means no percentage was recorded, and the column defaults to null.
     */
    @DefaultNull
    @Nullable
    protected BigDecimal ndsPercent;

    /**
     * No-argument constructor for the persistence layer to instantiate subclasses.
     */
    protected AbstractVatTransaction() {
    }

    protected AbstractVatTransaction(Guid id, TransactionSettings settings,
                                     Guid documentId, String documentNumber,
                                     @Nullable Conception conception, Guid documentItemId,
                                     @Nullable BigDecimal ndsPercent,
                                     @Nullable BigDecimal sumNds)
    {
        super(id, settings, documentId, documentNumber, conception, documentItemId);
        // Both VAT values are stored exactly as passed, including null.
        this.ndsPercent = ndsPercent;
        this.sumNds = sumNds;
    }

    @NotNull
    public BigDecimal getNdsPercent()
    {
        return DecimalUtils.guardNulls(ndsPercent);
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent)
    {
        this.ndsPercent = ndsPercent;
    }
}
