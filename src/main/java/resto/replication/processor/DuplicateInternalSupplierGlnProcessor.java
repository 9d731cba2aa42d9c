/*
 * Changes at most one field of a User and always returns REPLICATE, so it never blocks an entity.
 * Users that do not represent a store, and imports, pass unchanged.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.replication.ReplicationContext;

/**
 *
 * При выгрузке на сети обнуляет GLN у пользователя, представляющего склад
 * (внутреннего поставщика).
 */
public class DuplicateInternalSupplierGlnProcessor extends AbstractDataProcessor<User>
{
    private static final String CHAINGE_ID = "DuplicateInternalSupplierGlnProcessor";

    public DuplicateInternalSupplierGlnProcessor()
    {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext)
    {
        // All three conditions must hold. A user with no GLN is left alone, and their order only
        // short-circuits the test without changing the result.
        if (isExportingOnChain(replicationContext) &&
                user.getGln() != null &&
                user.isRepresentsStore())
        {
            user.setGln(null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId()
    {
        return CHAINGE_ID;
    }
}
