/*
 * Base DataProcessor whose defaults leave replication unchanged: every entity is replicatable,
 * there is no query criterion and no preload, deletion is allowed and the save and delete hooks do
 * nothing. process is final: it checks isReplicatable first and only then calls
 * processReplicatable, so subclasses change behaviour by overriding those two methods. The static
 * helpers work out the replication direction by combining the running edition (chain or not) with
 * which side of the context's source-target pair is a chain node.
 */
package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customization.EditionManager;
import resto.replication.ReplicationContext;

/**
 * Базовый класс для всех обработчиков репликации.
 * Этот класс представляет собой "прозрачный" обработчик - ничего не меняет в конечном результате
 */
public abstract class AbstractDataProcessor<T> implements DataProcessor<T> {

    /**
     * The entity class this processor handles. It is fixed in the constructor and exposed through
     * a final getter, so subclasses cannot change it.
     */
    @NotNull
    private final Class<? extends T> processingClass;

    protected AbstractDataProcessor(@NotNull Class<? extends T> processingClass) {
        this.processingClass = processingClass;
    }

    @NotNull
    @Override
    public final Class<? extends T> getProcessingClass() {
        return processingClass;
    }

    public boolean isReplicatable(@NotNull T entity) {
        return true;
    }

    @Nullable
    @Override
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        return null;
    }

    @Override
    public boolean isPreloadRequired(Class<?> replicatedClass) {
        return false;
    }

    /**
     * Нереплицируемые сущности сразу получают NOT_REPLICATE, остальные передаются в processReplicatable
     */
    @NotNull
    @Override
    public final EntityReplicationAction process(@NotNull final T entity, ReplicationContext replicationContext) {
        // The check runs before delegation, so processReplicatable only ever receives entities
        // that passed isReplicatable.
        if (!isReplicatable(entity)) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return processReplicatable(entity, replicationContext);
    }

    /**
     * Для вызова этого метода сущность проверена на isReplicatable - не требует дополнительных проверок
     */
    protected EntityReplicationAction processReplicatable(@NotNull T entity, ReplicationContext replicationContext) {
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public boolean isDeletionAllowed(@NotNull T entity, ReplicationContext replicationContext) {
        return true;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull T entity, ReplicationContext replicationContext) {
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull T entity, ReplicationContext replicationContext) {
        return true;
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull T entity, ReplicationContext replicationContext) {
    }

    @Override
    public void afterEntityDeleted(@NotNull T entity, ReplicationContext replicationContext) {
    }

    @Override
    @NonNls
    public String getChangeId() {
        // Null by default; subclasses such as AllergenInProductCompatibilityProcessor return a
        // fixed id instead.
        return null;
    }

    /**
     * True only on a chain edition whose source node is a chain node. For example, a chain edition
     * with a non-chain source gives false.
     */
    protected static boolean isExportingOnChain(ReplicationContext replicationContext) {
        return EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getSource().isChainNode();
    }

    protected static boolean isImportingOnChain(ReplicationContext replicationContext) {
        return EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getTarget().isChainNode();
    }

    /**
     * On a non-chain edition, the direction is read from the other side: exporting means the
     * target is a chain node, and importing means the source is one.
     */
    protected static boolean isExportingOnRms(ReplicationContext replicationContext) {
        return !EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getTarget().isChainNode();
    }

    protected static boolean isImportingOnRms(ReplicationContext replicationContext) {
        return !EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getSource().isChainNode();
    }

    protected static boolean isExporting(ReplicationContext replicationConfig) {
        // The two branches require opposite values of the edition's isChain flag, so at most one
        // of them can be true for a given edition.
        return isExportingOnRms(replicationConfig) || isExportingOnChain(replicationConfig);
    }

    protected static boolean isImporting(ReplicationContext replicationConfig) {
        return isImportingOnRms(replicationConfig) || isImportingOnChain(replicationConfig);
    }

}
