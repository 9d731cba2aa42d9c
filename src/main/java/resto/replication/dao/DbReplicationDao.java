/*
 * Reads every ForcedReplicationClass row with a criteria query and returns them as an immutable
 * set; all other lookups come from AbstractReplicationDao.
 */
package resto.replication.dao;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import resto.db.EntityManager;
import resto.db.hibernate.TypedCriteria;
import resto.replication.ForcedReplicationClass;

public class DbReplicationDao extends AbstractReplicationDao {

    public DbReplicationDao(EntityManager em) {
        super(em);
    }

    @Override
    public ImmutableCollection<ForcedReplicationClass> getAllForcedReplicationClasses() {
        return ImmutableSet.copyOf(TypedCriteria.forClass(ForcedReplicationClass.class)
                .list());
    }
}
