/*
 * Wraps a PayInOutEvent as a counteragent transaction: the date, counteragent, account, sum, type,
 * session, cashier, auth data and id are taken from the event, and the cafe's cash-register
 * account is used as the second account.
 */
package resto.back.employees;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;

/** Транзакция оплаты/возврата наличных с/на касса/у. */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PIOT")
public class PayInOutTransaction extends CounteragentTransaction
{
    @ConstructorWithoutArgs(publicInSharp=true)
    protected PayInOutTransaction() {
    }

    public PayInOutTransaction(PayInOutEvent event) {
        // The cash-register account is looked up from the current cafe setup at construction time.
        // The event's comment is not a constructor argument, so it is set separately after super
        // returns.
        super(event.getDate(), event.getCounterAgent(),
                event.getAccount(), CafeSetup.getCafe().getAccounts().getCashRegistersAccount(),
                null, event.getSum(), event.getType(), event.getSession(), event.getCashier(),
                event.getAuth(), event.getId());
        setComment(event.getComment());
    }

}
