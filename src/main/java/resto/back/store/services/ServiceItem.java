/*
 * Shared base for invoice lines that carry services rather than stock. It adds an optional
 * accounting account and a splitVat flag to the generic invoice item, both persisted by field
 * access. Construction fills the base item first, then the account, then recomputes the price
 * without Nds.
 */
package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.WithSplitVat;
import resto.db.DefaultBool;
import resto.db.hibernate.Property;
import resto.validate.SimpleValidationInfo;

/**
 * Абстрактый класс позиции накладной с услугами
 */
@MappedSuperclass
@AccessType("field")
public abstract class ServiceItem<T extends AbstractInvoiceDocument> extends AbstractInvoiceItem<T>
        implements WithSplitVat {

    /**
     * Names the "account" field by its string name, so renaming the field requires changing this
     * literal too.
     */
    public static final Property<Account> ACCOUNT = new Property("account");

    /**
     * Persisted through the custom ReferenceEntityType mapping; null means the line has no
     * account.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account account;

    /**
     * Stays false unless setSplitVat is called.
     */
    @DefaultBool(false)
    private boolean splitVat;

    protected ServiceItem() {
    }

    protected ServiceItem(int num, @NotNull Product product, BigDecimal price, BigDecimal amount, BigDecimal sum,
            MeasureUnit priceUnit, MeasureUnit amountUnit, @NotNull T invoice, @Nullable Account account) {
        // The base item receives null for its third and ninth arguments; price, amount, sum and
        // units are passed through unchanged.
        super(num, product, null, price, amount, sum, priceUnit, amountUnit, null, invoice);
        this.account = account;
        // Runs after super and the account assignment, so it works from the price, amount and sum
        // just stored.
        recomputeAndUpdatePriceWithoutNds();
    }

    /**
     * Adds no checks of its own before processing.
     */
    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    public void setAccount(@Nullable Account account) {
        this.account = account;
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }
}
