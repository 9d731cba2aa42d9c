/*
 * Filters department entities during replication so that EGAIS connection settings stay local to
 * each point. On export it clears the connection list and the stop-updating time on the outgoing
 * entity. On import it drops and logs any incoming connections. It then loads the stored
 * department through the EntityManager from the service locator and puts back its connections,
 * stop-updating time and auto-send flag over the incoming values. In every case the base class
 * processor decides the final replication action.
 */
package resto.external.egais.replication;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class EgaisConnectionsSettingsExcludeProcessor extends AbstractDataProcessor<DepartmentEntity> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected EgaisConnectionsSettingsExcludeProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity departmentEntity, ReplicationContext replicationContext) {
        // The outgoing entity is changed in place. The null check skips departments that have no
        // settings object.
        if (isExporting(replicationContext) && departmentEntity.getEgaisConnectionsSettings() != null) {
            // Настройки автоматической передачи между филиалами не должны попадать на другие кассы.
            departmentEntity.getEgaisConnectionsSettings().getConnections().clear();
            departmentEntity.getEgaisConnectionsSettings().setStopUpdatingTime(null);
        }
        // Incoming connections are cleared before local values are copied in. A department that is
        // not stored yet therefore arrives with an empty connection list.
        if (isImporting(replicationContext)) {
            if (departmentEntity.getEgaisConnectionsSettings() != null
                    && !departmentEntity.getEgaisConnectionsSettings().getConnections().isEmpty()) {
                // Настройки автоматической передачи между филиалами не должны попадать с одной кассы на другие.
                LOG.warn.format("Imported %s contains egais connections list: %s", departmentEntity,
                        departmentEntity.getEgaisConnectionsSettings().getConnections());
                departmentEntity.getEgaisConnectionsSettings().getConnections().clear();
            }

            // Настройки автоматической передачи между филиалами редактируются только на локальной точке и
            // не должны перетираться при импорте репликации.
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The lookup uses the incoming id. If nothing is stored under it, or the stored
            // settings are null, the imported settings are kept as they are, apart from the
            // cleared connections.
            final DepartmentEntity oldDepartmentEntity = em.get(DepartmentEntity.class, departmentEntity.getId());
            if (oldDepartmentEntity != null && oldDepartmentEntity.getEgaisConnectionsSettings() != null) {
                // With no incoming settings object, the whole stored object is attached. Otherwise
                // only the three local fields are copied, so every other incoming settings field
                // still overrides the stored one.
                if (departmentEntity.getEgaisConnectionsSettings() == null) {
                    departmentEntity.setEgaisConnectionsSettings(
                            oldDepartmentEntity.getEgaisConnectionsSettings());
                } else {
                    departmentEntity.getEgaisConnectionsSettings().setConnections(
                            oldDepartmentEntity.getEgaisConnectionsSettings().getConnections());
                    departmentEntity.getEgaisConnectionsSettings().setStopUpdatingTime(
                            oldDepartmentEntity.getEgaisConnectionsSettings().getStopUpdatingTime());
                    departmentEntity.getEgaisConnectionsSettings().setAutoSend(
                            oldDepartmentEntity.getEgaisConnectionsSettings().isAutoSend());
                }
            }
        }
        return super.processReplicatable(departmentEntity, replicationContext);
    }
}
