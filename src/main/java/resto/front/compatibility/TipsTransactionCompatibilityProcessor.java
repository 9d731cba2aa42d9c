/*
 * Rewrites tips payment transactions that arrive during an import on chain so they are booked
 * toward the cafe's incoming revenue account instead of away from it. Every transaction, changed
 * or not, is returned for replication.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TipsTransactionCompatibilityProcessor extends AbstractDataProcessor<OrderPaymentTransaction> {

    protected TipsTransactionCompatibilityProcessor() {
        super(OrderPaymentTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OrderPaymentTransaction tip,
                                                          ReplicationContext ctx) {
        boolean isImportingOnChain = isImportingOnChain(ctx);
        // Only transactions of the TIPS type are touched, and only while the context reports
        // importing on chain.
        if (isImportingOnChain && tip.getType() == TransactionType.TIPS) {
            // The accounts are matched by id with equals, so two separate instances of the same
            // account still match.
            Account revenueIncoming = CafeSetup.getCafe().getAccounts().getRevenueIncoming();
            // Tips booked from the incoming revenue account get their direction reversed
            if (tip.getAccountFrom().getId().equals(revenueIncoming.getId())) {
                // Example: a tip from revenue-incoming to account A with receiving counteragent C
                // becomes a tip from A to revenue-incoming, with C moved to the sending side and
                // the receiving counteragent cleared.
                tip.setAccountFrom(tip.getAccountTo());
                tip.setAccountTo(revenueIncoming);
                tip.setCounteragentFrom(tip.getCounteragentTo());
                tip.setCounteragentTo(null);
                tip.setChangeLastModifyNode(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }


    @Override
    public String getChangeId() {
        return "TipsTransactionCompatibilityProcessor";
    }
}
