/*
 * Works on import along the chain only. It reads the cafe's chart of accounts, then swaps the
 * credit account of matching incoming services in place. Every service is replicated, whether or
 * not it was changed.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.store.services.IncomingService;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 *
 * IncomingServiceCreditAccountProcessor : при импорте заменяет у автоматических приходов кредитный счёт
 * "выручка без скидок" на счёт выручки по приходам
 *
 */

public class IncomingServiceCreditAccountCompatibility2Processor extends AbstractDataProcessor<IncomingService> {

	protected IncomingServiceCreditAccountCompatibility2Processor() {
	    super(IncomingService.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull IncomingService incomingService, ReplicationContext cxt) {
		if (isImportingOnChain(cxt)) {
			// The accounts are fetched for each imported service from the current cafe, so they
			// always reflect the local setup at import time.
			final ChartOfAccounts chartOfAccounts = CafeSetup.getCafe().getChartOfAccounts();
			Account revenueWithoutDiscount = chartOfAccounts.getRevenuesWithoutDiscountsAccount();
			Account incomingRevenue = chartOfAccounts.getRevenueIncoming();
			// Both conditions must hold. Manual services, and automatic ones that credit any other
			// account, keep their credit account.
			if (incomingService.isAutomatic() && incomingService.getRevenueCreditAccount().equals(revenueWithoutDiscount))
				incomingService.setRevenueCreditAccount(incomingRevenue);
		}

	    // Returned on export and import alike, so this processor only changes data and never
	    // filters.
	    return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return "IncomingServiceCreditAccountProcessor";
	}

}
