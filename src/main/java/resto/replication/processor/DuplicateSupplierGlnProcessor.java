/*
 * Rejects an imported supplier whose GLN is already held by a different user. During import, a
 * non-null GLN is looked up through the users DAO, and a match with another id aborts replication
 * with a displayable error that names both suppliers' names and codes plus the GLN. Suppliers
 * without a GLN, and any processing outside import, pass through as REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;

/**
 * Checks imported {@link User} suppliers for GLN duplicates.
 */
public class DuplicateSupplierGlnProcessor extends AbstractDataProcessor<User> {

    public DuplicateSupplierGlnProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final User supplier, final ReplicationContext replicationContext) {
        final String gln = supplier.getGln();
        if (isImporting(replicationContext) && gln != null) {
            final UsersDao dao = RestoServiceLocator.get(UsersDao.class);

            final User existing = dao.getUserByGln(gln);
            if (existing != null) {
                // The match is compared by id, so re-importing a supplier that already carries
                // this GLN is not treated as a duplicate and replicates normally.
                if (existing.getId().equals(supplier.getId())) {
                    return EntityReplicationAction.REPLICATE;
                }

                throw DisplayableException.
                        message(
                                RestoServerErrors.DuplicateSupplierGln,
                                supplier.getName(), supplier.getCode(),
                                existing.getName(), existing.getCode(),
                                gln
                        ).
                        format(
                                "Suppliers cannot have the same GLN '%s'. Replicated supplier: %s, existing: %s",
                                gln, supplier.defaultToString(), existing.defaultToString()
                        );
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
