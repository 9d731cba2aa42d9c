/*
 * Extends Quartz's JobDetail with a settable DataReplicator and fixed job and group name
 * constants.
 */
package resto.replication;

import org.quartz.JobDetail;

/**
 * Параметры задания обмена данными для Quartz.
 */
public class ReplicationJobDetail extends JobDetail {

    /**
     * Package-private, so code in this package can also read or set it without the accessors.
     */
    DataReplicator replicator;

    public static final String REPLICATION_JOB_NAME = "replication";
    public static final String RESTO_GROUP_NAME = "resto";

    public DataReplicator getReplicator() {
        return replicator;
    }

    public void setReplicator(DataReplicator replicator) {
        this.replicator = replicator;
    }
}
