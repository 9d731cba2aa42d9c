/*
 * Runs after a replication import. For each entity that the prepared import data marks for
 * save-or-update, any delivery terminal is passed with the replication context to the call-center
 * global data filter.
 */
package resto.replication.importer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.delivery.terminal.DeliveryTerminal;
import resto.replication.ReplicationContext;
import resto.replication.processor.CallCenterGlobalDataFilter;

public class CallCenterPostProcessor implements ReplicationPostprocessor {
    @Override
    public void afterReplicationCompleted(
            @NotNull PreparedImportData importData,
            @NotNull ReplicationContext replicationContext) {
        for (Map.Entry<CachedEntity, EntityImportAction> entityAndAction : importData.getEntitiesActions().entrySet()) {
            // Entities with any other action, such as deletion, are ignored here.
            if (entityAndAction.getValue() != EntityImportAction.SAVE_OR_UPDATE) {
                continue;
            }

            CachedEntity entity = entityAndAction.getKey();
            if (entity instanceof DeliveryTerminal) {
                CallCenterGlobalDataFilter.processDeliveryTerminal(entity, replicationContext);
            }
        }
    }
}
