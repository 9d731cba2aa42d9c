/*
 * Extends the transaction analytics with an optional Decimal amount, giving one side of an
 * accounting transaction. Every constructor takes amounts as BigDecimal and stores them through
 * Decimal.valueOf, and getAmount converts back to BigDecimal. Constructors build on each other and
 * end in the four-argument form, which also rejects a null account. Equality, hashing and text
 * output extend the inherited ones with the amount. getModifiable wraps the part in a
 * ModifiableAccountingTransactionPart, while unmodifiable returns the same object.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@Embeddable
@AccessType("field")
public class AccountingTransactionPart extends AccountingTransactionAnalytics {
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @Nullable
    private Decimal amount;

    protected AccountingTransactionPart() {
    }

    /**
     * Copies through getAmount, so the copy stores the guarded non-null BigDecimal rather than the
     * raw field.
     */
    public AccountingTransactionPart(AccountingTransactionPart part) {
        this(part.getAccount(), part.getCounteragent(), part.getProduct(), part.getAmount());
    }

    public AccountingTransactionPart(AccountingTransactionAnalytics ta, BigDecimal amount) {
        super(ta);
        this.amount = Decimal.valueOf(amount);
    }

    public AccountingTransactionPart(Account account) {
        // The cast to User picks the counteragent overload rather than the Product one.
        this(account, (User) null);
    }

    public AccountingTransactionPart(Account account, @Nullable User counteragent) {
        this(account, counteragent, null, null);
    }

    public AccountingTransactionPart(Account account, @Nullable Product product, @Nullable BigDecimal amount) {
        this(account, null, product, amount);
    }

    public AccountingTransactionPart(StoreProductPair sp, @Nullable BigDecimal amount) {
        this(sp.getStore(), null, sp.getProduct(), amount);
    }

    public AccountingTransactionPart(@NotNull Account account, @Nullable User counteragent,
                                     @Nullable Product product, @Nullable BigDecimal amount) {
        super(account, counteragent, product);
        // The check runs after super has stored the account, but a null account still fails
        // construction with IllegalArgumentException.
        if (account == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"account", "resto/back/accounting/AccountingTransactionPart", "<init>"}));
        }
        this.amount = Decimal.valueOf(amount);
    }

    @NotNull
    public BigDecimal getAmount() {
        // The stored value goes through DecimalUtils.guardNulls before conversion; if the
        // conversion still yields null, the method throws IllegalStateException instead of
        // returning null.
        BigDecimal result = DecimalUtils.guardNulls(amount).toBigDecimal();
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", new Object[]{"resto/back/accounting/AccountingTransactionPart", "getAmount"}));
        }
        return result;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = Decimal.valueOf(amount);
    }

    public ModifiableAccountingTransactionPart getModifiable() {
        return new ModifiableAccountingTransactionPart(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountingTransactionPart)) {
            return false;
        }
        AccountingTransactionPart that = (AccountingTransactionPart) o;
        // Two parts are equal only when all three analytic references and the amount match.
        return super.equals(that) && Objects.equal(amount, that.amount);
    }

    @Override
    public int hashCode() {
        int code = super.hashCode();
        // Adds the amount into the inherited hash with the usual 31 multiplier; a null amount adds
        // 0.
        code = 31 * code + (amount != null ? amount.hashCode() : 0);
        return code;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (amount != null) {
            // The output has the form amount*product counteragent [account], and the amount prefix
            // is left out when the field is null.
            sb.append(amount).append('*');
        }

        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Возвращает этот же объект
     */
    public AccountingTransactionPart unmodifiable() {
        return this;
    }
}
