/*
 * Posts a DISCOUNT transaction for a cafe session that moves the discounted sum from the given
 * account to the cafe's discounts account.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.front.CafeSetup;
import resto.front.ICafeSession;

/**
 * Проводка, отражающая предоставление скидки по ресторанному заказу.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("ODiscT")
public class OrderDiscountTransaction extends CafeSessionTransaction {

    protected OrderDiscountTransaction() {
        // for hibernate only
    }

    public OrderDiscountTransaction(Date date, BigDecimal sumDiscounted, ICafeSession session, Account accountFrom) {
        // Only the session is filled in among the optional arguments, so counteragents, cashier,
        // auth and cause event id stay null.
        super(
                date,
                TransactionType.DISCOUNT,
                accountFrom,
                CafeSetup.getCafe().getAccounts().getDiscountsAccount(),
                sumDiscounted,
                null,
                null,
                null,
                session,
                null,
                null
                );
    }
}
