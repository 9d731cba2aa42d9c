/*
 * When exporting from chain, replaces a RestaurantSection's tables with only those not marked
 * deleted, then lets the section replicate; other contexts leave it untouched.
 */
package resto.config.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.RestaurantSection;
import resto.config.Table;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class FilterRestaurantSectionDeletedTablesProcessor extends AbstractDataProcessor<RestaurantSection> {

    protected FilterRestaurantSectionDeletedTablesProcessor() {
        super(RestaurantSection.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull RestaurantSection entity, ReplicationContext replicationContext) {
        // A section with no tables, or with only deleted ones, ends up with an empty set.
        if (isExportingOnChain(replicationContext)) {
            Collection<Table> notDeletedTables =
                    entity.getTables().stream().filter(i -> !i.isDeleted()).collect(Collectors.toSet());
            entity.setTables(notDeletedTables);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // Reuses the group filter's change id, and both classes declare a usage count of 2 for it.
        return FilterGroupDeletedSectionsPointsOfSaleProcessor.CHANGE_ID;
    }

}
