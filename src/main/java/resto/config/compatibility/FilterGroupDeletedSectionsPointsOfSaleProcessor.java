/*
 * When exporting from chain, removes deleted restaurant sections and points of sale from a Group
 * before it replicates. In other contexts the group passes unchanged. Its change id is shared with
 * the restaurant section table filter, and the annotation declares two usages of it.
 */
package resto.config.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class FilterGroupDeletedSectionsPointsOfSaleProcessor extends AbstractDataProcessor<Group> {

    /**
     * Public so the section table filter can report the same id.
     */
    public final static String CHANGE_ID = "FilterGroupCollectionsProcessor";

    protected FilterGroupDeletedSectionsPointsOfSaleProcessor() {
        super(Group.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group entity, ReplicationContext replicationContext) {
        // Filtering collects into new sets, so duplicates collapse and no order is kept; the
        // group's collections are replaced, not edited in place.
        if (isExportingOnChain(replicationContext)) {
            Collection<RestaurantSection> notDeletedSections =
                    entity.getRestaurantSections().stream().filter(i -> !i.isDeleted()).collect(Collectors.toSet());
            Collection<PointOfSale> notDeletedPointsOfSale =
                    entity.getPointsOfSale().stream().filter(i -> !i.isDeleted()).collect(Collectors.toSet());
            entity.setRestaurantSections(notDeletedSections);
            entity.setPointsOfSale(notDeletedPointsOfSale);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
