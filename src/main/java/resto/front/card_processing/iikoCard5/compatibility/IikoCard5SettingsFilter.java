/*
 * Merges per-department settings of iikoCard5 card processing during replication, with one
 * settings entity kept per payment type. On a chain import, processReplicatable does not pass the
 * incoming entity on whole. It finds the chain's entity for the same payment type and copies in
 * only the source RMS department's entry. The result depends on whether the two entities share an
 * id. In other contexts it defers to the base filter. getDepartments reports the payment type's
 * departments, and clipDepartments trims department-specific entries to a set of target department
 * ids.
 */
package resto.front.card_processing.iikoCard5.compatibility;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.iikoCard5.IikoCard5DepartmentSettings;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class IikoCard5SettingsFilter extends AbstractDepartmentableFilter<IikoCard5Settings> {

    private static final RestoLogger LOG = RestoLogger.getLogger(IikoCard5SettingsFilter.class);

    public IikoCard5SettingsFilter() {
        super(IikoCard5Settings.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull final IikoCard5Settings entity, final ReplicationContext replicationContext) {
        // Chain import is handled entirely by processImportOnChain, and the base filter is not
        // consulted.
        if (isImportingOnChain(replicationContext)) {
            return processImportOnChain(entity, replicationContext);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    public EntityReplicationAction processImportOnChain(@NotNull final IikoCard5Settings entity, final ReplicationContext replicationContext) {
        // The department whose settings are merged is the source side's RMS department, that is,
        // the one sending the data.
        DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
        // Throws if the chain holds more than one non-deleted settings entity for this payment
        // type.
        IikoCard5Settings chainEntity = getByRelatedType(entity.getRelatedType());
        // With no chain settings for this payment type, the incoming entity is replicated
        // unchanged. The department entry is read only for the debug log and may be null.
        if (chainEntity == null) {
            final IikoCard5DepartmentSettings departmentSettings = entity.getDepartmentSpecific().get(rmsDepartment);
            logSettings(entity.getRelatedType(), rmsDepartment, departmentSettings);
            return EntityReplicationAction.REPLICATE;
        }

        // An empty department map changes nothing, but the id comparison at the end still decides
        // the action.
        if (!entity.getDepartmentSpecific().isEmpty()) {
            final IikoCard5DepartmentSettings departmentSettings = entity.getDepartmentSpecific().get(rmsDepartment);
            // Only the source department's entry is copied, so entries for other departments in
            // the incoming entity are ignored. If the source department has no entry, nothing
            // changes but the lookup is still logged.
            if (departmentSettings != null) {
                chainEntity.updating();
                // put replaces any entry the chain already had for this department. The change is
                // bracketed by updating() and update() on the chain entity.
                chainEntity.getDepartmentSpecific().put(rmsDepartment, departmentSettings);
                chainEntity.update();
            }
            logSettings(entity.getRelatedType(), rmsDepartment, departmentSettings);
        } else {
            LOG.warn.format("Ignoring empty settings: %s", entity);
        }
        // The same id means the chain entity already carries the merged data, so nothing is
        // replicated. A different id marks the incoming entity as a second one for the same
        // payment type, and it is replicated as deleted, so later lookups by payment type still
        // find one.
        return Objects.equal(entity.getId(), chainEntity.getId())
                ? EntityReplicationAction.NOT_REPLICATE
                : EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    /**
     * Scans every non-deleted copy and matches on payment type id, not on object identity. Zero
     * matches return null, one returns it, and two or more throw with all of them listed.
     */
    @Nullable
    private IikoCard5Settings getByRelatedType(@NotNull final PaymentType paymentType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<IikoCard5Settings> all = em.getAllNotDeletedCopy(IikoCard5Settings.class);
        final Collection<IikoCard5Settings> related = all.stream()
                .filter(cs -> Objects.equal(cs.getRelatedType().getId(), paymentType.getId()))
                .collect(Collectors.toList());
        switch (related.size()) {
            case 0:
                return null;
            case 1:
                return related.iterator().next();
            default:
                throw RestoException.format("Multiple IikoCard5Settings for payment type %s:\n%s",
                        paymentType, Joiner.on("\n").join(related));
        }
    }

    /**
     * The message is built only when debug logging is enabled, so the formatting costs nothing
     * otherwise.
     */
    private static void logSettings(@Nullable PaymentType paymentType, @Nullable DepartmentEntity rmsDepartment, @Nullable IikoCard5DepartmentSettings departmentSettings) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("IikoCard5Settings for paymentType/department %s/%s updated: %s",
                    paymentType, rmsDepartment, departmentSettings));
        }
    }

    /**
     * The departments come from the related payment type, not from the keys of the
     * department-specific map.
     */
    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(final IikoCard5Settings entity) {
        return entity.getRelatedType().getDepartments();
    }

    /**
     * Keeps only the department-specific entries whose department id is in targetDepartmentIds,
     * and always returns REPLICATE. Example: entries for A, B and C with targets {A, C} leave A
     * and C.
     */
    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull final IikoCard5Settings entity, final Collection<Guid> targetDepartmentIds) {

        final Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific = entity.getDepartmentSpecific();

        // Removing through the keySet iterator deletes the entry from the map itself and avoids a
        // ConcurrentModificationException that removing inside a for-each loop would raise.
        Iterator<DepartmentEntity> i = departmentSpecific.keySet().iterator();
        while (i.hasNext()) {
            DepartmentEntity department = i.next();
            if (!targetDepartmentIds.contains(department.getId())) {
                i.remove();
            }
        }
        // The trimmed map is the same instance read above, set back on the entity.
        entity.setDepartmentSpecific(departmentSpecific);
        return EntityReplicationAction.REPLICATE;
    }

}
