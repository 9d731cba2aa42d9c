/*
 * Builds accounting transactions for one incoming invoice line, stored under the "PIT"
 * discriminator, with dynamicUpdate so Hibernate writes only changed columns. The VAT factory
 * moves the item's VAT sum from the suppliers account, tagged with the invoice supplier, to the
 * given VAT account. The income factory moves the given sum from the suppliers account to the
 * item's store for the product and amount. Both are dated by the invoice's incoming date and share
 * one private constructor that copies the invoice id, number and conception, the item id and VAT
 * percent.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.front.CafeSetup;

/**
 * Транзакция прихода товара по приходной накладной: сам приход на склад или входящий НДС по позиции.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@AccessType("field")
@Inheritance
@DiscriminatorValue("PIT")
public class ProductIncomeTransaction extends AbstractVatTransaction {

    protected ProductIncomeTransaction() {
    }

    private ProductIncomeTransaction(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item,
                                     @NotNull TransactionSettings settings, @Nullable BigDecimal sumNds) {
        // The department comes from the item's store through the settings; Guid.next gives a fresh
        // id each time, so calling a factory twice for one item yields two separate transactions.
        super(Guid.next(), settings.department(item.getStore().getDepartment()),
                invoice.getId(), invoice.getDocumentNumber(), invoice.getConception(), item.getId(),
                item.getNdsPercent(), sumNds);
    }

    /**
     * Входящий НДС по позиции: с поставщика на счёт НДС.
     */
    @NotNull
    public static ProductIncomeTransaction newNdsInstance(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item,
                                                          @NotNull Account ndsAccount) {
        TransactionSettings settings = new TransactionSettings(invoice.getDateIncoming(), TransactionType.NDS_INCOMING,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), invoice.getSupplier()),
                new AccountingTransactionPart(ndsAccount, item.getProduct(), item.getAmount()),
                item.getSumNds());
        // The VAT amount is already the transaction sum, so the separate VAT field is passed as
        // null.
        return new ProductIncomeTransaction(invoice, item, settings, null);
    }

    /**
     * Приход товара позиции на склад от поставщика на сумму sum (НДС в ней — sumNds, может быть null).
     */
    @NotNull
    public static ProductIncomeTransaction newIncomeInstance(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item,
                                                             @NotNull BigDecimal sum, @Nullable BigDecimal sumNds) {
        TransactionSettings settings = new TransactionSettings(invoice.getDateIncoming(), TransactionType.INVOICE,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), invoice.getSupplier()),
                new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
                sum);
        // sum is the full amount moved and sumNds its VAT part; for example sum 118 with sumNds 18
        // moves 118 to the store and keeps 18 as the VAT portion.
        return new ProductIncomeTransaction(invoice, item, settings, sumNds);
    }
}
