/*
 * Finds the internal transfers tied to a production order by scanning every InternalTransfer
 * cached in the async entity manager and keeping the matches.
 */
package resto.chain.production.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.back.store.InternalTransfer;
import resto.db.AsyncEntityManager;
import resto.db.Guid;

public class LoadedProductionDao implements ProductionDao {

    private final AsyncEntityManager entityManager;

    public LoadedProductionDao(AsyncEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Collection<InternalTransfer> getByProductionOrderId(Guid productionOrderId, boolean includeDeleted) {
        Collection<InternalTransfer> allTransfers = entityManager.getAllCached(InternalTransfer.class);
        List<InternalTransfer> result = new ArrayList<>();
        for (InternalTransfer transfer : allTransfers) {
            // Transfers without a production order id are skipped first, so compareTo never runs
            // on null. A match means compareTo returns zero. With no matches, an empty list is
            // returned.
            if (transfer.getIdProductionOrder() != null && transfer.getIdProductionOrder().compareTo(productionOrderId) == 0) {
                result.add(transfer);
            }
        }
        return result;
    }

}
