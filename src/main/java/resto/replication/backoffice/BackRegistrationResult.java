/*
 * Carries the outcome of registering a slave server as a status and an optional error message. A
 * new instance starts with status SUCCESS and no message. isNeededToRetryReplication returns true
 * only for a ReplicationResultWithException whose status is ERROR and whose cause is non-null.
 * That cause must also either be allowed for retry by RemoteServiceCaller or be reported by
 * RestoException.hasCauseOfType as having a TimeoutException. Any other input gives false,
 * including a plain BackRegistrationResult or null, since instanceof fails on null.
 */
package resto.replication.backoffice;

import java.util.concurrent.TimeoutException;

import resto.RestoException;
import resto.db.DataClass;
import resto.replication.RemoteServiceCaller;

/**
 * Represents the result of registered slave server
 */
@DataClass
public class BackRegistrationResult {
    private SlaveRegistrationStatus status = SlaveRegistrationStatus.SUCCESS;
    private String errorMsg;

    public BackRegistrationResult() {
    }

    public BackRegistrationResult(SlaveRegistrationStatus status) {
        this.status = status;
    }

    public BackRegistrationResult(SlaveRegistrationStatus status, String errorMsg) {
        this.status = status;
        this.errorMsg = errorMsg;
    }

    public static boolean isNeededToRetryReplication(BackRegistrationResult replicationResult) {
        if (replicationResult instanceof ReplicationResultWithException) {
            ReplicationResultWithException replicationResultWExc = (ReplicationResultWithException) replicationResult;
            if (replicationResultWExc.getStatus() == SlaveRegistrationStatus.ERROR && replicationResultWExc.getCause() != null) {
                return RemoteServiceCaller.isRetryAllowed(replicationResultWExc.getCause())
                        || RestoException.hasCauseOfType(replicationResultWExc.getCause(), TimeoutException.class);
            }
        }

        return false;
    }

    public SlaveRegistrationStatus getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(status);
        // The text is the status alone, or the status followed by a space and the message when a
        // message is set.
        if (errorMsg != null)
            builder.append(" ").append(errorMsg);
        return builder.toString();
    }
}
