/*
 * Performs a cleanup of budget plan items and their accounts, gated by a forced replication class
 * whose name contains a marker string. While the marker exists, processing an account deletes
 * every stored BudgetPlanItem and BudgetPlanItemAccount whose id is missing from the existing
 * entities of the export held in the replication context. The marker is then deleted. The incoming
 * account always replicates.
 */
package resto.replication.processor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.budget.BudgetPlanItemAccount;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.replication.ForcedReplicationClass;
import resto.replication.ReplicationContext;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

public class RemoveBudgetPlanItemAccountProcessor extends AbstractDataProcessor<BudgetPlanItemAccount> {
	private static final RestoLogger LOG = RestoLogger.getLogger(RemoveBudgetPlanItemAccountProcessor.class);


	/**
	 * This injected manager serves the bulk reads and deletes; the forced-class lookup instead
	 * goes through the service locator.
	 */
	private EntityManager em;

	public RemoveBudgetPlanItemAccountProcessor(EntityManager em) {
		super(BudgetPlanItemAccount.class);
		this.em = em;
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull BudgetPlanItemAccount budgetPlanItemAccount, ReplicationContext replicationContext) {

		//если нет токена - пропускаем все что "приходит"
		ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
		// The marker is matched by substring, and the first forced class whose name contains it is
		// used.
		Optional<ForcedReplicationClass> token = dao
		    .getAllForcedReplicationClasses()
		    .stream()
		    .filter(e -> e
		        .getClassName()
		        .contains("TokenForRemoveBudgetPlanItemAccountProcessor"))
		    .findFirst();

		if (token.isPresent()) {

			// The reference comes from context-local storage keyed by EntitiesExport. The factory
			// only creates an empty reference, so the loops below dereference whatever an earlier
			// step stored there.
			AtomicReference<EntitiesExport<CachedEntity>> reference = replicationContext.getContextLocal(EntitiesExport.class, context -> new AtomicReference<>());
			AtomicInteger counterItems = new AtomicInteger(0);
			AtomicInteger counterItemAccounts = new AtomicInteger(0);

			// Items are swept before accounts; in each sweep, an entity is deleted when the export
			// does not list its id.
			em.getAll(BudgetPlanItem.class)
			    .forEach(item -> {
				    if (reference.get()
					.getExistingEntities()
					.get(item.getId()) == null) {
					    LOG.info(String.format("Remove BudgetPlanItem: %s", item.getId()));
					    counterItems.incrementAndGet();
					    em.delete(item);
				    }
			    });

			em.getAll(BudgetPlanItemAccount.class)
			    .forEach(itemAccount -> {
				    if (reference.get()
					.getExistingEntities()
					.get(itemAccount.getId()) == null) {
					    LOG.info(String.format("Remove BudgetPlanItemAccount: %s", itemAccount.getId()));
					    counterItemAccounts.incrementAndGet();
					    em.delete(itemAccount);
				    }
			    });
			LOG.info(String.format("RemoveBudgetPlanItemAccountProcessor has deleted %s BudgetPlanItem", counterItems.get()));
			LOG.info(String.format("RemoveBudgetPlanItemAccountProcessor has deleted %s BudgetPlanItemAccount", counterItemAccounts.get()));

			// Deleting the marker stops later calls from repeating the sweep once it is no longer
			// found.
			em.delete(token.get());
		}
		return EntityReplicationAction.REPLICATE;
	}
}
