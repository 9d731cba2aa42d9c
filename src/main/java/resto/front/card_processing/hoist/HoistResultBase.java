/*
 * Abstract base for results that carries an operation's status flag, description and details, all
 * read through getters, while subclasses add their own data.
 */
package resto.front.card_processing.hoist;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public abstract class HoistResultBase {

    @ConstructorWithoutArgs
    protected HoistResultBase() {
    }

    private boolean operationStatus;
    private String operationDescr;
    private String operationDetails;

    /**
     * Returns the same flag as getOperationStatus.
     */
    public boolean isSuccess() {
        return operationStatus;
    }

    public boolean getOperationStatus() {
        return operationStatus;
    }

    public String getOperationDescr() {
        return operationDescr;
    }

    /**
     * Null details come back as an empty string, so callers can display or append them without a
     * null check.
     */
    public String getOperationDetails() {
        return operationDetails != null ? operationDetails : "";
    }
}
