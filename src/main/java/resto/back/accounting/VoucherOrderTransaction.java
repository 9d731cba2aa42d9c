/*
 * Persists a card order payment made with vouchers. It is stored in the inherited entity table,
 * tagged with its own discriminator value. On top of the card transaction data it records how many
 * vouchers were used and the voucher nominal.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.hibernate.Property;
import resto.front.payment.PaymentSystem;
import resto.front.payment.VoucherPaymentType;

@Entity
@AccessType(value = "field")
@Inheritance
@DiscriminatorValue(value = "VouchOT")
public class VoucherOrderTransaction extends CardOrderTransaction {

    @DefaultNumber(0)
    private int vouchersNum;

    /**
     * The string must match the vouchersNum field name, because field access is declared for this
     * entity.
     */
    public static final Property<Integer> VOUCHERS_NUM = new Property<>("vouchersNum");

    @DefaultNull
    private BigDecimal nominal;

    /**
     * No-argument constructor for the persistence layer. Fields keep their defaults until loaded.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected VoucherOrderTransaction() {
    }

    public VoucherOrderTransaction(final VoucherPaymentType paymentType, final BigDecimal sum,
                                   final PaymentSystem paymentSystem, final OrderPaymentEvent event, int vouchersNum) {
        super(paymentType, sum, paymentSystem, event);
        this.vouchersNum = vouchersNum;
        // Captures the payment type's nominal at creation time. The stored value does not follow
        // later changes to the payment type.
        nominal = paymentType.getNominal();
    }

    public int getVouchersNum() {
        return vouchersNum;
    }

    public void setVouchersNum(int vouchersNum) {
        this.vouchersNum = vouchersNum;
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        this.nominal = nominal;
    }
}
