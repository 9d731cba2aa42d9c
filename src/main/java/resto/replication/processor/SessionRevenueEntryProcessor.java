/*
 * Keeps one revenue entry per close event, employee and program. Before an incoming
 * SessionRevenueEntry is replicated, a stored entry with the same three ids is looked up and
 * deleted if it is a different entry. The incoming entry is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.service.LoadedIncentiveData;
import resto.replication.ReplicationContext;

public class SessionRevenueEntryProcessor extends AbstractDataProcessor<SessionRevenueEntry> {

    public SessionRevenueEntryProcessor() {
        super(SessionRevenueEntry.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SessionRevenueEntry entity, ReplicationContext replicationContext) {
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        SessionRevenueEntry revenueEntry = loadedIncentiveData.findRevenueEntry(entity.getCloseEvent().getId(),
                entity.getEmployee().getId(), entity.getProgram().getId());
        if (revenueEntry != null) {
            // A matching id means the stored entry is the incoming one being updated, so it is
            // kept.
            if (!entity.getId().equals(revenueEntry.getId())) {
                revenueEntry.delete();
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
