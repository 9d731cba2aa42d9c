/*
 * Guards replication calls with per-department locks kept in a shared synchronized map. A call is
 * refused when its department already replicates, or when the number of held locks would pass the
 * configured total. Both acquire and release work out the department from the call's arguments,
 * taking the first replication request or replication result found. A release must therefore see
 * the same arguments as its matching acquire to remove the entry that acquire put.
 */
package resto.rpc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.RequestInfo;
import resto.replication.ReplicationRequest;
import resto.replication.ReplicationResult;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;

public class ReplicationSemaphore extends MethodCallSemaphore {

    /**
     * Keys are the ids of departments currently replicating; the value is always true, which
     * release relies on when it removes by key and value.
     */
    private final Map<Guid, Boolean> locks = Collections.synchronizedMap(new HashMap<Guid, Boolean>());

    public ReplicationSemaphore(@NotNull String name) {
        super(name);
    }

    protected void acquire(@NotNull RequestInfo requestInfo) {
        int totalLimit = RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadTotalLimit();
        // Counts the locks held before adding this one: with a limit of 2 and two departments
        // already locked, 2 + 1 > 2 rejects the call before the department is even looked up.
        if (locks.size() + 1 > totalLimit) {
            throw DisplayableException.error(RestoServerErrors.Max_parallel_replication_number_exceeded, totalLimit);
        }
        Guid departmentId = findRmsDepartmentId(requestInfo);
        // putIfAbsent returns null only when no lock existed for this department, so a non-null
        // result means another call holds it.
        Boolean result = locks.putIfAbsent(departmentId, true);
        if (result != null) { //лок занят
            throw DisplayableException.error(RestoServerErrors.Replication_is_already_in_progress);
        }
    }

    protected void release(@NotNull RequestInfo requestInfo) {
        Guid departmentId = findRmsDepartmentId(requestInfo);
        // Removal succeeds only if the entry is still present with value true; false means the
        // lock was already gone when this release ran.
        boolean result = locks.remove(departmentId, true);
        if (!result) {
            String message = String.format("Lock for department id = %s was acquired but released by someone else", departmentId);
            throw new IllegalStateException(message);
        }
    }

    @NotNull
    private Guid findRmsDepartmentId(@NotNull RequestInfo requestInfo) {
        Collection<Object> values = requestInfo.getArguments().values();
        Guid departmentId = null;
        for (Object value : values) {
            if (value instanceof ReplicationRequest) {
                ReplicationRequest request = (ReplicationRequest)value;
                ServerNode serverNode = request.getServerNode();
                departmentId = serverNode.getRmsDepartment().getId();
                break;
            } else if (value instanceof ReplicationResult) {
                ReplicationResult replicationResult = (ReplicationResult)value;
                SourceTargetPair sourceTargetPair = replicationResult.getSourceTargetPair();
                // For a result whose source is a chain node the target's department is used,
                // otherwise the source's.
                departmentId = sourceTargetPair.getSource().isChainNode() ?
                        sourceTargetPair.getTarget().getRmsDepartment().getId() :
                        sourceTargetPair.getSource().getRmsDepartment().getId() ;
                break;
            }
        }
        if(departmentId == null)
            throw new IllegalStateException("Department id was not fetched from service method parameters");

        return departmentId;
    }


    @Override
    public int getPermitsLimit() {
        return RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadTotalLimit();
    }

    @Override
    public int availablePermits() {
        // Computed against the limit as configured right now: with a limit of 5 and 3 departments
        // locked it reports 2, and a limit lowered below the held count gives a negative value.
        return getPermitsLimit() - locks.size();
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s}", getClass().getSimpleName(), getName());
    }

}
