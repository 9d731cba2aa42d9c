/*
 * Abstract TransactionWrapper that presents one side of an accounting transaction. The toFlag
 * chosen at construction decides which part type of the transaction's type this wrapper reports
 * and whether the part's amount keeps or flips its sign. The transaction itself (get()), its part,
 * its counterparts, date, sum and VAT sum are left to subclasses. Derived checks such as store
 * income and general income are built on getPartType() and the signed getAmount(). Getters
 * declared NotNull throw IllegalStateException instead of returning null.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.front.User;
import resto.utils.DateUtils;

public abstract class AbstractTransactionWrapper implements TransactionWrapper {
    /**
     * true keeps the part's amount sign and uses getPartType(true); false negates the amount and
     * uses getPartType(false), while getSecondaryPartType always uses the opposite flag.
     */
    protected final boolean toFlag;

    protected AbstractTransactionWrapper(boolean toFlag) {
        this.toFlag = toFlag;
    }

    /**
     * Builds a one-line debug string: timestamp, type, this part, the counterparts in parentheses
     * separated by ", ", then the sum, e.g. "<time> <type> "Cash" ("Revenue" product: "Tea"
     * amount: 2) sum: 100".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(DateUtils.TIMESTAMP_FORMAT.format(getDate()));
        sb.append(' ');

        sb.append(getType());
        sb.append(' ');

        writePart(sb, getTransactionPart());
        sb.append(" (");

        for (Iterator<TransactionWrapper> iterator = getCounterParts().iterator(); iterator.hasNext(); ) {
            TransactionWrapper part = iterator.next();

            writePart(sb, part.getTransactionPart());

            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append(')');

        sb.append(" sum: ").append(getSum());
        return sb.toString();
    }

    /**
     * Prints the quoted account name, or <null> when the part has no account, then the
     * counteragent and product only when present. The amount is shown when a product is set or the
     * amount is non-zero, so a product-less part with amount 0 omits it. amount must be non-null,
     * since signum() is called on it when product is null.
     */
    private static void writePart(final StringBuilder sb, final AccountingTransactionPart part) {
        final Account account = part.getAccount();
        final Product product = part.getProduct();
        final User counteragent = part.getCounteragent();
        final BigDecimal amount = part.getAmount();

        sb.append(account != null ? '"' + account.getName() + '"' : "<null>");
        if (counteragent != null) {
            sb.append(" counteragent: \"").append(counteragent.getName()).append('"');
        }
        if (product != null) {
            sb.append(" product: \"").append(product.getName()).append('"');
        }
        if (product != null || amount.signum() != 0) {
            sb.append(" amount: ").append(amount);
        }
    }

    @Override
    public boolean isToFlag() {
        return toFlag;
    }

    @Override
    @NotNull
    public TransactionType getType() {
        // Fails with IllegalStateException when the wrapped transaction has no type; getPartType,
        // getSecondaryPartType and the store checks all depend on this result.
        TransactionType transactionType = get().getType();
        if (transactionType == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getType"));
        }
        return transactionType;
    }

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return get().getDepartment();
    }

    @Override
    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return get().getCashFlowCategory();
    }

    @Override
    @Nullable
    public Conception getConception() {
        return get().getConception();
    }

    @Override
    @NotNull
    public AccountingTransactionPartType getPartType() {
        AccountingTransactionPartType partType = getType().getPartType(toFlag);
        if (partType == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getPartType"));
        }
        return partType;
    }

    @Override
    @NotNull
    public AccountingTransactionPartType getSecondaryPartType() {
        AccountingTransactionPartType partType = getType().getPartType(!toFlag);
        if (partType == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getSecondaryPartType"));
        }
        return partType;
    }

    /**
     * True for store income, or for a part that is not store income but has a positive signed
     * amount. Example: non-store part with amount 3 gives true; with amount -3 gives false.
     */
    @Override
    public boolean isGeneralIncome() {
        return isStoreIncome() || isIncomeWithComputedCost();
    }

    @Override
    public boolean isIncomeWithComputedCost() {
        return !isStoreIncome() && getAmount().signum() > 0;
    }

    @Override
    @Nullable
    public Product getProduct() {
        return getTransactionPart().getProduct();
    }


    @NotNull
    @Override
    public BigDecimal getAmount() {
        final BigDecimal amount = getTransactionPart().getAmount();
        final BigDecimal amountForCurrentPart = toFlag ? amount : amount.negate();

        if (amountForCurrentPart == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getAmount"));
        }
        return amountForCurrentPart;
    }

    @Override
    @NotNull
    public ProductValue getProductValue() {
        // Builds a new ProductValue on each call from the sum, the signed amount and the VAT sum.
        ProductValue productValue = new ProductValue(getSum(), getAmount(), getSumNds());
        if (productValue == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getProductValue"));
        }
        return productValue;
    }

    @Override
    public boolean isStoreIncome() {
        return getPartType().isStoreIncome();
    }

    @Override
    public boolean isStoreWriteoff() {
        return getPartType().isStoreWriteoff();
    }

    /**
     * Throws IllegalStateException if the part carries no account.
     */
    @Override
    @NotNull
    public Account getAccount() {
        final Account account = getTransactionPart().getAccount();
        if (account == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/AbstractTransactionWrapper",
                            "getAccount"));
        }
        return account;
    }

    /**
     * Unlike getAccount, passes the counteragent through unchecked, so callers must handle null.
     */
    @Override
    public User getCounteragent() {
        return getTransactionPart().getCounteragent();
    }

}
