/*
 * Records a tip paid within an order as an order payment transaction stored under the
 * discriminator TipsOT. It posts the sum from the given account to the cafe's revenue-incoming
 * account.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;
import resto.front.payment.PaymentType;

@Entity
@AccessType("field")
@Inheritance
@Deprecated
@DiscriminatorValue("TipsOT")
public class TipsPaymentTransaction extends OrderPaymentTransaction {
    @ConstructorWithoutArgs(publicInSharp = true)
    protected TipsPaymentTransaction() {
    }

    /**
     * The destination is always the revenue-incoming account of the cafe from CafeSetup. The two
     * null arguments are passed unchanged to OrderPaymentTransaction.
     */
    public TipsPaymentTransaction(@NotNull PaymentType paymentType, Account accountFrom, BigDecimal sum, OrderPaymentEvent event) {
        super(checkPaymentType(paymentType), accountFrom, CafeSetup.getCafe().getAccounts().getRevenueIncoming(), sum, null, null, event);
    }

    /**
     * Runs inside the super(...) argument list, so a null paymentType is rejected before the
     * superclass constructor executes.
     */
    private static PaymentType checkPaymentType(@NotNull PaymentType paymentType) {
        if (paymentType == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "paymentType", "resto/back/accounting/TipsPaymentTransaction", "<init>"));
        } else {
            return paymentType;
        }
    }
}
