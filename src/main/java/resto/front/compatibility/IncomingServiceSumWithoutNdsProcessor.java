/*
 * On import along the chain, scans the items of automatic incoming services that have no supplier.
 * For items of the predefined rounding-down product with a zero Nds percent, it corrects the sum
 * without Nds. If any item was changed, it calls setChangeLastModifyNode(false) on the service.
 * Every service is replicated.
 */
package resto.front.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * 
 * IncomingServiceSumWithoutNdsProcessor : исправляет сумму "Сумма без НДС", если она не равна товарной сумме, но при продукте - Округление вниз и процент ндс равен нулю.
 * 
 */

public class IncomingServiceSumWithoutNdsProcessor extends AbstractDataProcessor<IncomingService> {

    protected IncomingServiceSumWithoutNdsProcessor() {
        super(IncomingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingService entity, ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            boolean needSendBack = false;
            // Services that are manual, or that have a supplier, skip the loop, so needSendBack
            // stays false for them.
            if (entity.isAutomatic() && entity.getSupplier() == null) {

                for (IncomingServiceItem item : entity.getItems()) {
                    // compareTo is used instead of equals, so the scale is ignored: an Nds percent
                    // of 0.00 counts as zero, and a sum of 10.0 equals 10.00. Example: sum 10.00
                    // with sum without Nds 9.50 matches.
                    if (item.getProduct().getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())
                        && item.getNdsPercent().compareTo(BigDecimal.ZERO)==0
                        && item.getSumWithoutNds().compareTo(item.getSum()) != 0) {
                        // The value written is the sum after discount, which is not the sum
                        // compared above. The two can still differ after the update.
                        item.setSumWithoutNds(item.getSumAfterDiscount());
                        needSendBack = true;
                    }

                }
            }
            // One flag covers all items, so this call is made once, and only when at least one
            // item was changed.
            if (needSendBack) entity.setChangeLastModifyNode(false);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingServiceSumWithoutNdsProcessor";
    }
}
