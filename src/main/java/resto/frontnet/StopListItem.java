/*
 * Value object pairing a decimal amount with optional operation info; equals and hashCode compare
 * both fields, and a null operation info matches only another null.
 */
package resto.frontnet;

import com.google.common.base.Objects;

import org.hibernate.validator.NotNull;

import resto.caller.OperationInfo;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.utils.math.Decimal;

@DataClassEntityField
public class StopListItem {

    @NotNull
    private Decimal amount;

    @DefaultNull
    private OperationInfo operationInfo;

    protected StopListItem() {}

    public StopListItem(Decimal amount) {
        this.amount = amount;
    }

    @NotNull
    public Decimal getAmount() {
        return amount;
    }

    public void setAmount(Decimal amount) {
        this.amount = amount;
    }

    public OperationInfo getOperationInfo() {
        return operationInfo;
    }

    public void setOperationInfo(OperationInfo operationInfo) {
        this.operationInfo = operationInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StopListItem that = (StopListItem) o;

        if (!Objects.equal(amount, that.amount)) return false;
        if (!Objects.equal(operationInfo, that.operationInfo)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Calls amount.hashCode() directly, so a null amount throws NullPointerException here even
        // though equals accepts it; a null operationInfo contributes 0.
        int result = amount.hashCode();
        result = 31 * result + (operationInfo != null ? operationInfo.hashCode() : 0);
        return result;
    }
}
