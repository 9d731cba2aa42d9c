package resto.replication.processor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.replication.ReplicationContext;

/**
 * Процессор для сущности "Пользователь" (User),
 * удаляющий у пользователей бюджетные элементы перечисления, содержащиеся в поле "Права пользователя"
 * (permissions).
 */
public class UserPermissionsEnumProcessor extends AbstractDataProcessor<User> {
    public static final String CHANGESET_ID = "UserBudgerPermissionsEnum";

    public UserPermissionsEnumProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {
        // Создаём копию набора разрешений и меняем уже её
        Map<Permission, PermissionState> newPerm = new HashMap<Permission, PermissionState>(user.getPermissions());
        newPerm.remove(Permission.CAN_EDIT_STATUS_BUDGET);
        newPerm.remove(Permission.CAN_VIEW_BUDGET);
        newPerm.remove(Permission.CAN_EDIT_BUDGET);
        user.setPermissions(newPerm);

        // The entity is still replicated; only the three budget permissions are dropped from it.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
