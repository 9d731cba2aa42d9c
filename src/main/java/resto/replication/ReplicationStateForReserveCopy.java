/*
 * Persisted, root-cached entity that stores, for each remote replication server id, the last
 * replica revision kept for the reserve copy.
 */
package resto.replication;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Состояние репликаций для резервной копии
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ReplicationStateForReserveCopy extends PersistedEntity {
    // Храним последнюю ревизию реплик для каждого сервера репликации
    @NotNull
    private Map<Guid, Integer> lastRevisions = new HashMap<>();

    protected ReplicationStateForReserveCopy() {
    }

    public ReplicationStateForReserveCopy(Guid id) {
        super(id);
    }

    /**
     * Returns -1 when no revision has been stored for that server yet.
     */
    public int getLastRevision(Guid remoteServer) {
        Integer revision = lastRevisions.get(remoteServer);
        // -1, если ревизия для сервера не сохранена
        return revision != null ? revision : -1;
    }

    /**
     * The map change sits between updating() and update(), the calls that surround changes to this
     * persisted entity.
     */
    public void setLastRevision(Guid remoteServer, int revision) {
        updating();
        lastRevisions.put(remoteServer, revision);
        update();
    }
}
