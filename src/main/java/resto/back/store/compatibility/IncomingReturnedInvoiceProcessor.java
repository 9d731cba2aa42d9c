/*
 * Blocks returned-invoice documents from going out on chain export and lets them replicate in
 * every other context.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingReturnedInvoice;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncomingReturnedInvoiceProcessor extends AbstractDataProcessor<IncomingReturnedInvoice> {
    private static final String CHANGE_ID = "IncomingReturnedInvoiceProcessor";

    protected IncomingReturnedInvoiceProcessor() {
        super(IncomingReturnedInvoice.class);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingReturnedInvoice entity,
                                                          ReplicationContext replicationContext) {
        // The decision depends only on the context; the document's contents are never read.
        return !isExportingOnChain(replicationContext) ?
                EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }
}
