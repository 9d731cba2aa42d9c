/*
 * Reports a connection request's outcome: the success constructor sets module and connection ids,
 * the failure constructor only the message, and isSuccess tells which was used.
 */
package resto.licensing;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class GetConnectionResult {
    private Guid connectionId;
    private String errorMessage;
    private boolean isSuccess;
    private Integer moduleId;

    /**
     * Leaves every field unset, so isSuccess is false and no message is present.
     */
    protected GetConnectionResult() {
    }

    public GetConnectionResult(Integer moduleId, Guid connectionId) {
        this.connectionId = connectionId;
        this.moduleId = moduleId;
        this.isSuccess = true;
    }

    public GetConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
        this.isSuccess = false;
    }

    public Guid getConnectionId() {
        return connectionId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
