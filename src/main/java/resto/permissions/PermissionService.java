/*
 * Exposes remote operations that change permission states on roles and users, replace a user's
 * password hash, and manage a user's roles. Each permission setter runs checkPermissionState
 * before writing to the owner and fires a change event only after the write succeeds. The batch
 * setters fire one aggregated event after the whole map is applied. The password operation refuses
 * to run when an overridden hash exists for the login, encodes the new hash, and mirrors it into
 * emergency properties for a user that is both system and administrator. The role operations
 * delegate to User and fire no event here.
 */
package resto.permissions;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoEmergencyProperties;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.event.BackEvents;
import resto.front.Role;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.scripts.RestoUserDetailsService;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "permission")
public class PermissionService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static void setPermissionForRole(@Arg("role") @NotNull Role role,
                                            @Arg("permission") Permission permission,
                                            @Arg("state") PermissionState state) {
        // Validation comes first, so a rejected WHERE_RESPONSIBLE leaves the role unchanged and no
        // event is fired.
        checkPermissionState(state, permission);
        role.setPermission(permission, state);
        BackEvents.firePermissionChanged(role, permission, state);
    }

    @Op
    public static void setPermissionsForRole(@Arg("role") @NotNull Role role,
                                             @Arg("permissionsMap") @NotNull Map<Permission, PermissionState> permissionsMap) {
        // Entries are validated and written one at a time. If a later entry fails, the earlier
        // ones stay written and firePermissionsChanged is not reached.
        for (Map.Entry<Permission, PermissionState> entry : permissionsMap.entrySet()) {
            final Permission permission = entry.getKey();
            final PermissionState state = entry.getValue();
            checkPermissionState(state, permission);
            role.setPermission(permission, state);
        }
        // A single event for the whole batch, rather than one per permission as in
        // setPermissionForRole.
        BackEvents.firePermissionsChanged(role);
    }

    /**
     * Only WHERE_RESPONSIBLE is restricted, and only to permissions whose
     * isResponsiblePermission() is true. ALLOW, DENY and DEFAULT pass for any permission.
     */
    private static void checkPermissionState(PermissionState state, Permission permission) {
        if (state == PermissionState.WHERE_RESPONSIBLE && !permission.isResponsiblePermission()) {
            throw RestoException.format("PermissionState.WHERE_RESPONSIBLE is only allowed for responsible permission");
        }
    }

    @Op
    public static void setPermissionForUser(@Arg("user") @NotNull User user,
                                            @Arg("permission") @NotNull Permission permission,
                                            @Arg("state") @NotNull PermissionState state) {
        checkPermissionState(state, permission);

        user.setPermission(permission, state);

        BackEvents.firePermissionChanged(user, permission, state);
    }

    @Op
    public static void setPermissionsForUser(@Arg("user") @NotNull User user,
                                             @Arg("permissionsMap") @NotNull Map<Permission, PermissionState> permissionsMap) {
        for (Map.Entry<Permission, PermissionState> entry : permissionsMap.entrySet()) {
            final Permission permission = entry.getKey();
            final PermissionState state = entry.getValue();
            checkPermissionState(state, permission);
            user.setPermission(permission, state);
        }
        BackEvents.firePermissionsChanged(user);
    }

    @Op
    public static void setPasswordForUser(@Arg("user") User user, @Arg("passwordSha1Hash") String passwordSha1Hash) {
        // A non-blank override hash for this login blocks the change. The check runs before
        // anything is written, so the user keeps the old hash.
        String overriddenPasswordHash = RestoUserDetailsService.overrideSavedPasswordHash(user.getLoginName(), "");
        if (!StringUtils.isBlank(overriddenPasswordHash)) {
            throw DisplayableException
                .message(RestoServerErrors.CantChangeUserPasswordBecauseItsOverridden)
                .format("Can't change password because overridden password found for user: %s", user.getLoginName());
        }

        // The incoming hash is not stored as given. It is passed through RestoPasswordEncoder, and
        // the same encoded value goes to both the user and the emergency properties.
        String encodedPasswordHash = RestoPasswordEncoder.encodeSha1(passwordSha1Hash);
        user.setPasswordHash(encodedPasswordHash);

        // Only a user that is both system and administrator gets its hash copied under
        // "sysadmin-pass-hash". A save failure is only logged, so the new user hash and the event
        // still go through.
        if (user.isSystem() && user.isAdministrator()) {
            try {
                RestoEmergencyProperties.getInstance().setProperty("sysadmin-pass-hash", encodedPasswordHash);
                RestoEmergencyProperties.getInstance().saveProperties();
            } catch (IOException e) {
                LOG.warn.format(e, "Cannot save 'emergency properties' for system restore");
            }
        }

        BackEvents.firePasswordChanged(user);
    }

    /**
     * The role operations do no validation and fire no BackEvents. Any rules come from User's own
     * methods.
     */
    @Op
    public static void setMainRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        user.setMainRole(role);
    }

    @Op
    public static void addRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        user.addRole(role);
    }

    @Op
    public static void removeRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        user.removeRole(role);
    }
}
