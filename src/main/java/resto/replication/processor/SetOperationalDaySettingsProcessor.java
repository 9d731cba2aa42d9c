/*
 * Guards department operational-day settings during replication. On a restaurant node importing
 * its own department, the local cafe's business-date and operational-day settings replace the
 * incoming ones. On the chain, a stored department's settings replace differing incoming ones, but
 * only when the property for ignoring updated entities on first import is set and this
 * source-target pair has no recorded revision yet. The entity is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationState;
import resto.replication.SourceTargetPair;

public class SetOperationalDaySettingsProcessor extends AbstractDataProcessor<DepartmentEntity> {
    protected SetOperationalDaySettingsProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity department, ReplicationContext cxt) {
        SourceTargetPair sourceTargetPair = cxt.getSourceTargetPair();

        // Only the department matching the target node's own RMS department is touched; every
        // other department passes through this block unchanged.
        if (isImportingOnRms(cxt) && department.getId().equals(sourceTargetPair.getTarget().getRmsDepartment().getId())) {
            BusinessDateSettings businessDateSettings = CafeSetup.getCafe().getBusinessDateSettings();
            OperationalDaySettings operationalDaySettings = CafeSetup.getCafe().getOperationalDaySettings();

            // Если отделения на сети и РМС имеют разные настройки 'Операционный день'
            if (!businessDateSettings.equals(department.getBusinessDateSettings()) ||
                    !operationalDaySettings.equals(department.getOperationalDaySettings())) {
                // Both settings are copied together even if only one differs, and the
                // last-modify-node flag is cleared only on this path.
                department.setBusinessDateSettings(businessDateSettings);
                department.setOperationalDaySettings(operationalDaySettings);
                department.setChangeLastModifyNode(false);
            }
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A last revision below zero means nothing has yet been imported from this source, which
        // is what marks this as the first import.
        if (RestoServiceLocator.get(RestoProperties.class).isIgnoreUpdatedEntitiesOnFirstImportInChain() &&
                isImportingOnChain(cxt) &&
                em.getSingleton(ReplicationState.class).getLastRevision(sourceTargetPair) < 0
        ) {
            DepartmentEntity old = em.get(DepartmentEntity.class, department.getId());
            if (old != null &&
                    (
                            !old.getBusinessDateSettings().equals(department.getBusinessDateSettings()) ||
                                    !old.getOperationalDaySettings().equals(department.getOperationalDaySettings())
                    )

            ) {
                // The incoming department takes the stored settings, and the entity is still
                // replicated as usual.
                department.setBusinessDateSettings(old.getBusinessDateSettings());
                department.setOperationalDaySettings(old.getOperationalDaySettings());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
