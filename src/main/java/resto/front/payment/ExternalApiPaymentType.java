/*
 * A non-cash payment type that also holds a cash receipt account, required by the public
 * constructor and by the setter. The two getters return the same field; the nullable one matches
 * instances made by the protected no-arg constructor, where the field stays null.
 */
package resto.front.payment;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;

@DataClass
public class ExternalApiPaymentType extends NonCashPaymentType {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account cashReceiptAccount;

    public ExternalApiPaymentType(Guid id, String name, PaymentSystem paymentSystem, PaymentGroup paymentGroup,
                                  @org.jetbrains.annotations.NotNull Account cashReceiptAccount, PaymentMethod paymentMethod) {
        super(id, name, paymentSystem, paymentGroup, paymentMethod);
        // Assigned directly, without the updating()/update() bracket the setter uses.
        this.cashReceiptAccount = cashReceiptAccount;
    }

    @SuppressWarnings({"NullableProblems"})
    @org.jetbrains.annotations.NotNull
    public Account getCashReceiptAccount() {
        return cashReceiptAccount;
    }

    @Nullable
    public Account getCashReceiptAccountNullable() {
        return cashReceiptAccount;
    }

    public void setCashReceiptAccount(@org.jetbrains.annotations.NotNull Account cashReceiptAccount) {
        updating();
        this.cashReceiptAccount = cashReceiptAccount;
        update();
    }

    @SuppressWarnings("UnusedDeclaration") // Used externally
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalApiPaymentType() {
        super();
    }
}
