/*
 * Checks the direction of travel and acts on each. On export along the chain, it lets an incoming
 * service through only when its credit account is the cafe's suppliers account. On import along
 * the chain, it gives a service with no credit account the suppliers account and replicates it.
 * Any other direction is left to the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.services.IncomingService;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * 
 * IncomingServiceCreditAccountFilter : не отправляет дальше приходы, у которы кредит счет не равен Счета в поставщики
 * 
 */

public class IncomingServiceCreditAccountCompatibilityProcessor extends AbstractDataProcessor<IncomingService> {

	protected IncomingServiceCreditAccountCompatibilityProcessor() {
	    super(IncomingService.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull IncomingService service, ReplicationContext replicationContext) {
	    // Fetched before the direction is known, so the lookup runs even on the import and
	    // fallback paths.
	    final Account supplierAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
		if (isExportingOnChain(replicationContext)) {
			// Example: a service crediting the suppliers account is exported, while one crediting
			// a revenue account is held back.
			return service.getRevenueCreditAccount().equals(supplierAccount) ? EntityReplicationAction.REPLICATE :
                EntityReplicationAction.NOT_REPLICATE;
		} else if (isImportingOnChain(replicationContext)) {
            // The nullable getter lets a missing account be detected. Only a missing account is
            // replaced; any account already set is kept on import.
            if (service.getRevenueCreditAccountNullable() == null) {
                service.setRevenueCreditAccount(CafeSetup.getCafe().getAccounts().getSuppliersAccount());
            }
            return EntityReplicationAction.REPLICATE;
        }
		
	    // Reached only when neither exporting nor importing along the chain.
	    return super.processReplicatable(service, replicationContext);

	}

	@Override
	public String getChangeId() {
		return "IncomingServiceCreditAccountFilter";
	}

}
