/*
 * On chain import, fills in missing accounts of an external API payment type from the current
 * cafe's account setup before the base processing runs. The cash receipt account defaults to the
 * cash-in-the-way account and the revenue account to the revenues-without-discounts account, while
 * accounts already set are left unchanged. getChangeId ties this processor to CHANGESET_ID.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.CafeSetup;
import resto.front.payment.ExternalApiPaymentType;
import resto.replication.ReplicationContext;

public class ExternalApiPaymentTypeCompatibilityProcessor extends AbstractDataProcessor<ExternalApiPaymentType> {
    public static final String CHANGESET_ID = "ExternalApiPaymentTypeCompatibilityProcessor";

    protected ExternalApiPaymentTypeCompatibilityProcessor() {
        super(ExternalApiPaymentType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ExternalApiPaymentType externalPaymentType, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            if (externalPaymentType.getCashReceiptAccountNullable() == null) {
                externalPaymentType.setCashReceiptAccount(CafeSetup.getCafe().getAccounts().getCashInTheWay());
            }
            if (externalPaymentType.getRevenueAccount() == null) {
                externalPaymentType.setRevenueAccount(CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount());
            }
        }
        return super.processReplicatable(externalPaymentType, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
