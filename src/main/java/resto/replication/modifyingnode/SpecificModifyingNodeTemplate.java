package resto.replication.modifyingnode;

import com.google.common.base.Function;

import resto.db.Guid;

/**
 * Выполняет задачу так, что изменённым в ней сущностям проставляется узел последнего изменения,
 * вычисленный по идентификатору сущности.
 */
public interface SpecificModifyingNodeTemplate {

    /**
     * The function maps an entity id to the node recorded as its last modifier.
     */
    void processWith(Runnable task, Function<Guid, Guid> lastModifyNodeFunction);
}
