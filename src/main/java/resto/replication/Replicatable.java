package resto.replication;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;

/**
 * Сущность, участвующая в репликации: имеет идентификатор, ревизию и узел последнего изменения.
 */
public interface Replicatable {

    /**
     * Property name used when querying or comparing by revision; it must match the getRevision
     * property.
     */
    ComparableProperty<Integer> REVISION_PROPERTY = new ComparableProperty<>("revision");

    Guid getId();

    int getRevision();

    @Nullable
    Guid getLastModifyNode();
}
