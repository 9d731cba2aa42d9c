package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.AllowableDeviationAction;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор обновления установки пользователям флага, нужно ли блокировать завершение транзакции администратора при
 * обнаружении отклонений от начальное значение баланса денежных ящиков
 * Режим NotNotify удален, необходимо его заменить. Заменять следует только на НОД, на ГОД - всегда должен быть NOTIFY
 */
public class AllowableDeviationActionCompatibilityProcessor extends AbstractDataProcessor<User> {

    /**
     * Used only on import, to read the user already stored on this node.
     */
    private final EntityManager entityManager;

    protected AllowableDeviationActionCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        // Only chain editions need the conversion; otherwise the entity passes through to the base
        // processor unchanged.
        if (EditionManager.getInstance().current().isChain()) {
            // The source side of the pair decides direction: a chain node source means export from
            // the node, anything else means import onto it.
            if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
                processExportingEntity(entity);
            } else {
                processImportingEntity(entity);
            }
        }

        // The base processor still decides the replication action after the value has been
        // adjusted.
        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * обработка НОД --> ГОД
     * Если NOT_NOTIFY, то выставляем все таки NOTIFY.
     * (Если NOTIFY - нечего делать)
     *
     * @param entity пользователь
     */
    protected void processExportingEntity(@NotNull User entity) {
        // The raw getter is compared so the check sees the stored NOT_NOTIFY value itself.
        if (entity.getDeviationActionRaw() == AllowableDeviationAction.NOT_NOTIFY) {
            entity.setDeviationAction(AllowableDeviationAction.NOTIFY);
        }
    }

    /**
     * Обработка ГОД --> импортируем на НОД
     * Если сохранено NOT_NOTIFY и с ГОД мы получили NOTIFY, то оставляем на ноде NOT_NOTIFY.
     * Если получено другое, то принимаем.
     *
     * @param entity пользователь
     */
    protected void processImportingEntity(@NotNull User entity) {
        // A user not yet stored on this node has nothing to keep, so the incoming value is
        // accepted as is.
        User savedEntity = entityManager.get(User.class, entity.getId());
        if (savedEntity != null) {
            // Restores NOT_NOTIFY only when export had turned it into NOTIFY; any other incoming
            // value overwrites the local one.
            if (savedEntity.getDeviationActionRaw() == AllowableDeviationAction.NOT_NOTIFY &&
                    entity.getDeviationActionRaw() == AllowableDeviationAction.NOTIFY) {
                entity.setDeviationAction(savedEntity.getDeviationActionRaw());
            }
        }
    }

    @Override
    public String getChangeId() {
        return "AllowableDeviationActionRefactoring";
    }
}
