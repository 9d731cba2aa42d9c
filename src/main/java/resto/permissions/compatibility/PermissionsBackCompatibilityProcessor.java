/*
 * Base replication processor for permission owners, which shields a fixed set of newer permissions
 * when a chain edition replicates between nodes. Subclasses pass a change id and a non-empty
 * permission set to the constructor. For each entity, processReplicatable checks the source of the
 * replication pair. If that source is a chain node, the new permissions are reset to DEFAULT.
 * Otherwise the values already stored locally are copied back onto the incoming entity. Outside
 * chain editions the entity goes to the parent unchanged.
 */
package resto.permissions.compatibility;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Exceptions;

abstract class PermissionsBackCompatibilityProcessor extends AbstractDataProcessor<SimplePermissionOwner> {

    @NotNull private final EntityManager em;
    @NotNull private final Set<Permission> newPermissions;
    @NotNull private final String changeId;

    protected PermissionsBackCompatibilityProcessor(@NotNull EntityManager em, @NotNull @NonNls String changeId, @NotNull Set<Permission> newPermissions) {
        super(SimplePermissionOwner.class);

        this.em = em;
        this.changeId = changeId;

        // Throws IllegalArgumentException at construction, so a subclass with an empty set fails
        // at once rather than acting as a silent no-op.
        if (newPermissions.isEmpty()) {
            throw Exceptions.illegalArgument("Empty permissions set");
        }
        this.newPermissions = newPermissions;
    }

    protected EntityReplicationAction processReplicatable(@NotNull SimplePermissionOwner entity, ReplicationContext replicationContext) {
        if (EditionManager.getInstance().current().isChain()) {
            if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
                processExportingEntity(entity);
            } else {
                processImportingEntity(entity);
            }
        }
        // The entity may have been changed in place above; the parent's action is returned in
        // every branch.
        return super.processReplicatable(entity, replicationContext);
    }

    protected void processExportingEntity(@NotNull SimplePermissionOwner entity) {
        for (Permission permission : newPermissions) {
            entity.setPermission(permission, PermissionState.DEFAULT);
        }
    }

    protected void processImportingEntity(@NotNull SimplePermissionOwner entity) {
        // Loads the locally saved owner with the same id. If none exists, the incoming entity
        // keeps the values it arrived with.
        SimplePermissionOwner savedEntity = em.get(SimplePermissionOwner.class, entity.getId());
        if (savedEntity != null) {
            Map<Permission, PermissionState> savedPermissions = savedEntity.getPermissions();
            for (Permission permission : newPermissions) {
                // Only permissions present in the saved map are copied; a permission with no saved
                // value is left as received.
                if (savedPermissions.containsKey(permission)) {
                    entity.setPermission(permission, savedPermissions.get(permission));
                }
            }
        }
    }

    @Override
    public @NotNull String getChangeId() {
        return changeId;
    }
}
