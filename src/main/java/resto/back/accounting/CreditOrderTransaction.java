/*
 * Records a credit payment of an order as an OrderPaymentTransaction. It passes the
 * revenue-incoming account and a liability account chosen by the kind of counteragent, and the
 * counteragent is stored on the receiving side.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.payment.CreditPaymentType;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("CreOT")
public class CreditOrderTransaction extends OrderPaymentTransaction {
    /**
     * Property path to the receiving side's counteragent, the same value that getCounteragent
     * returns through getCounteragentTo.
     */
    public static final Property<User> COUNTERAGENT = new Property<>("to.counteragent");

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CreditOrderTransaction() {
    }

    public CreditOrderTransaction(BigDecimal sum, User counteragent, OrderPaymentEvent event, CreditPaymentType type) {
        // counteragent must be non-null because isEmployee is called on it. Employees route to
        // employee current liabilities and anyone else to client deposits, with both accounts read
        // from the current cafe's accounts.
        super(type, CafeSetup.getCafe().getAccounts().getRevenueIncoming(), counteragent.isEmployee() ?
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities() :
                CafeSetup.getCafe().getAccounts().getClientDeposits(),sum, null, counteragent, event);
    }

    public User getCounteragent() {
        return getCounteragentTo();
    }
}
