/*
 * Adds the department to PenaltyOrBonusInfo and builds an entry from either a live
 * PenaltyOrBonusTransaction or a PenaltyOrBonusCancelEvent. Both paths go through the full
 * constructor, which hands the shared values to the superclass and keeps only the department here.
 * An entry built from a transaction has creation info but no cancellation info. One built from a
 * cancel event has both records but no transaction id.
 */
package resto.back.employees;

import java.math.BigDecimal;

import resto.caller.OperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateInfo;

@DataClass
public class PenaltyOrBonusInfoExtended extends PenaltyOrBonusInfo {

    private DepartmentEntity department;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusInfoExtended(){ }

    public PenaltyOrBonusInfoExtended(Guid transactionId,
                                      DateInfo bizDate, User employee, PenaltyOrBonusType penaltyOrBonusType,
                                      BigDecimal sum, DepartmentEntity department,
                                      OperationInfoCommented createdInfo,
                                      OperationInfoCommented cancelInfo) {
        super(transactionId, bizDate, employee, penaltyOrBonusType, sum, createdInfo, cancelInfo);
        this.department = department;
    }

    /**
     * The creation record is dated with the transaction date. Its user is the modifier from
     * getModifiedInfo() when that is present and otherwise the cafe's system user, and the
     * transaction comment is attached to it.
     */
    public PenaltyOrBonusInfoExtended(PenaltyOrBonusTransaction tr) {
        this(tr.getId(),
                new DateInfo(tr.getDate()),
                tr.getCounteragent(),
                tr.getPenaltyOrBonusType(),
                tr.getSum(),
                tr.getDepartment(),
                new OperationInfoCommented(tr.getModifiedInfo() == null ?
                        new OperationInfo(tr.getDate(), CafeSetup.getCafe().getSystemUser())
                        : new OperationInfo(tr.getDate(), tr.getModifiedInfo().getUser()), tr.getComment()),
                null
        );
    }

    /**
     * The creation record and its comment come from what the cancel event stored about the
     * original entry. The cancellation record uses the cancel event's own date, user and comment.
     */
    public PenaltyOrBonusInfoExtended(PenaltyOrBonusCancelEvent cancel) {
        this(null, // the cancel event carries no transaction id
                new DateInfo(cancel.getDate()),
                cancel.getEmployee(),
                cancel.getPenaltyOrBonusType(),
                cancel.getSum(),
                cancel.getDepartment(),
                new OperationInfoCommented(cancel.getCreatedInfo(), cancel.getCreatedComment()),
                new OperationInfoCommented(cancel.getDate(), cancel.getUser(), cancel.getComment()));
    }

    public DepartmentEntity getDepartment() {
        return department;
    }
}
