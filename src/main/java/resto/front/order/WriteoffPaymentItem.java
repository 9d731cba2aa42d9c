/*
 * Payment item for write-off payment types that also records a reason and, optionally, the
 * employee who performs the write-off. The named-argument constructor takes the employee as a
 * string id and resolves it to a User through the entity manager while the item is built. The
 * reason can be changed later, but the employee has no setter.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.AuthCardInfo;
import resto.front.payment.WriteoffPaymentType;

/**
 * Оплата типа "списание".
 * Предусматривает указание дополнительных параметров.
 */
@DataClass
public class WriteoffPaymentItem extends SimplePaymentItem<WriteoffPaymentType> {
    /** Причина списания. */
    private String reason;

    /** Исполнитель. */
    @DefaultNull
    private User employee = null;

    protected WriteoffPaymentItem() {
    }

    /**
     * reason and employee both stay null with this constructor.
     */
    public WriteoffPaymentItem(Guid id) {
        super(id);
    }

    protected WriteoffPaymentItem(@Arg("id") Guid id,
                                  @Arg("typeId") Guid typeId,
                                  @Arg("amount") BigDecimal amount,
                                  @Arg(value = "reason", req = false) String reason,
                                  @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo,
                                  @Arg(value = "employeeId", req = false) String employeeId) {
        // A write-off takes no counteragent, so null is passed for it.
        super(id, typeId, amount, null, cardInfo);
        this.reason = reason;
        // A null or empty employeeId leaves employee null; otherwise the string is parsed as a
        // UUID and the User is fetched with getStrict.
        if (employeeId != null && !employeeId.isEmpty()) {
            employee = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, Guid.parseUUID(employeeId));
        }
    }


    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public User getEmployee() {
        return employee;
    }

}
