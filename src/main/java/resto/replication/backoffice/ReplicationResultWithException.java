/*
 * Extends the registration result with the exception behind it, kept in a field marked @Transient.
 * BackRegistrationResult.isNeededToRetryReplication reads that cause to decide whether a failed
 * replication is retried.
 */
package resto.replication.backoffice;

import javax.persistence.Transient;

import resto.db.DataClass;

@DataClass
public class ReplicationResultWithException extends BackRegistrationResult {
    @Transient
    private Exception cause;

    public ReplicationResultWithException() {
    }

    public ReplicationResultWithException(SlaveRegistrationStatus status) {
        super(status);
    }

    public ReplicationResultWithException(SlaveRegistrationStatus status, String errorMsg) {
        super(status, errorMsg);
    }

    public Exception getCause() {
        return cause;
    }

    public void setCause(Exception cause) {
        this.cause = cause;
    }
}
