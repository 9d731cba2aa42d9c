/*
 * Reports the outcome of saving a replication configuration as the saved configuration's id, a
 * message and a success flag. The no-argument constructor leaves the id and message null and
 * success true. The service in this package builds it with the configuration's name as the
 * message.
 */
package resto.replication.backoffice;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Результат сохранения конфигурации репликации
 */
@DataClass
public class ReplicationMasterServerResult {
    private Guid regplicationConfigId;
    private boolean success = true;
    private String message;

    protected ReplicationMasterServerResult() {
    }

    protected ReplicationMasterServerResult(Guid regplicationConfigId,
                                            String message,
                                            boolean success) {
        this.regplicationConfigId = regplicationConfigId;
        this.message = message;
        this.success = success;
    }

    public Guid getRegplicationConfigId() {
        return regplicationConfigId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
