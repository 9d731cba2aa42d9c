/*
 * A CounteragentTransaction subtype stored under discriminator UADT, adding no fields of its own.
 */
package resto.back.employees;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

/**
 * Транзакция выплаты аванса
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("UADT")
@Deprecated
public class UserAdvanceTransaction extends CounteragentTransaction {

    protected UserAdvanceTransaction() {
    }

    /**
     * Copies only the event's comment into the transaction.
     */
    private UserAdvanceTransaction(UserAdvanceEvent event) {
        setComment(event.getComment());
    }
}
