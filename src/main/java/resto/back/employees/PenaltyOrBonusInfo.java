/*
 * Holds one penalty or bonus for display or transfer: its transaction id, business date, employee,
 * type, amount, and the commented records of its creation and cancellation. All values are set
 * once through the full constructor. The class offers getters only, with no setters.
 */
package resto.back.employees;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInfo;

@DataClass
public class PenaltyOrBonusInfo {

    private Guid transactionId;

    private DateInfo bizDate;

    private User employee;

    private PenaltyOrBonusType type;

    private BigDecimal sum;

    private OperationInfoCommented createdInfo;

    /**
     * The transaction-based constructor of PenaltyOrBonusInfoExtended passes null here, so a null
     * value marks an entry that has not been cancelled.
     */
    private OperationInfoCommented cancelInfo;

    /**
     * Leaves every field null.
     */
    protected PenaltyOrBonusInfo() {
    }

    /**
     * transactionId comes first in the parameter list but is assigned last; argument order matters
     * because several parameters share types.
     */
    public PenaltyOrBonusInfo(Guid transactionId,
                              DateInfo bizDate, User employee, PenaltyOrBonusType type,
                              BigDecimal sum,  OperationInfoCommented createdInfo,
                              OperationInfoCommented cancelInfo) {
        this.bizDate = bizDate;
        this.employee = employee;
        this.type = type;
        this.sum = sum;
        this.createdInfo = createdInfo;
        this.cancelInfo = cancelInfo;
        this.transactionId = transactionId;
    }

    public DateInfo getBizDate() {
        return bizDate;
    }

    public User getEmployee() {
        return employee;
    }

    public PenaltyOrBonusType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public OperationInfoCommented getCreatedInfo() {
        return createdInfo;
    }

    public OperationInfoCommented getCancelInfo() {
        return cancelInfo;
    }

    public Guid getTransactionId() {
        return transactionId;
    }
}
