/*
 * Declares lookup of internal transfers by production order id, optionally including deleted ones.
 */
package resto.chain.production.dao;

import java.util.Collection;

import resto.back.store.InternalTransfer;
import resto.db.Guid;

public interface ProductionDao {

    public Collection<InternalTransfer> getByProductionOrderId(Guid productionOrderId, boolean includeDeleted);
}
