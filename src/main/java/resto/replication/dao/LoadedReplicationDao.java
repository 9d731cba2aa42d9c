/*
 * Serves forced replication classes from the in-memory cache of an AbstractMemoryEntityManager
 * instead of querying. The cast of em relies on the constructor accepting only that manager type.
 */
package resto.replication.dao;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import resto.db.AbstractMemoryEntityManager;
import resto.replication.ForcedReplicationClass;

public class LoadedReplicationDao extends AbstractReplicationDao {

    public LoadedReplicationDao(AbstractMemoryEntityManager entityManager) {
        super(entityManager);
    }

    @Override
    public ImmutableCollection<ForcedReplicationClass> getAllForcedReplicationClasses() {
        return ImmutableSet.copyOf(((AbstractMemoryEntityManager) em)
                .getAllCached(ForcedReplicationClass.class));
    }
}
