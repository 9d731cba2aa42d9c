/*
 * Converts the User deviation action in both chain directions. On export DISABLE_GREATER is
 * lowered to DISABLE. On import an incoming DISABLE is raised back to DISABLE_GREATER when the
 * stored user still holds it, so the stricter value survives a round trip. The base processor
 * makes the final decision in every case.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.AllowableDeviationAction;
import resto.front.User;
import resto.replication.ReplicationContext;

/**
 * Обработчик для перевода User #deviationAction с DISABLE_GREATER на DISABLE при публикации
 * с фасада в точку.
 */
public class DisableGreaterDeviationActionProcessor extends AbstractDataProcessor<User> {

    private static final String CHANGE_ID = "DisableGreaterDeviationActionProcessor";

    protected DisableGreaterDeviationActionProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull User user,
            ReplicationContext replicationContext) {

        // Export is tested first, so if both tests held for one context, only the export branch
        // would run.
        if (isExportingOnChain(replicationContext)) {
            setDeviationActionForExportOnChain(user);
        }
        else
        if (isImportingOnChain(replicationContext)) {
            setDeviationActionForImportOnChain(user);
        }
        return super.processReplicatable(user, replicationContext);
    }

    private void setDeviationActionForExportOnChain(@NotNull User user) {
        // Compares the raw value by identity with the enum constant. Any other action, DISABLE
        // included, passes unchanged.
        if (user.getDeviationActionRaw() == AllowableDeviationAction.DISABLE_GREATER) {
            user.setDeviationAction(AllowableDeviationAction.DISABLE);
        }
    }

    private void setDeviationActionForImportOnChain(@NotNull User user) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User savedUser = em.get(User.class, user.getId());
        // All three conditions are needed. With no stored user there is nothing to restore.
        // Incoming DISABLE over a stored DISABLE_GREATER becomes DISABLE_GREATER, while incoming
        // DISABLE over a stored DISABLE stays DISABLE.
        if (savedUser != null && user.getDeviationActionRaw() == AllowableDeviationAction.DISABLE
                && savedUser.getDeviationActionRaw() == AllowableDeviationAction.DISABLE_GREATER) {
            user.setDeviationAction(AllowableDeviationAction.DISABLE_GREATER);
        }
    }

    /**
     * @return уникальный в системе идентификатор данной конвертации пользователей
     */
    public String getChangeId() {
        return CHANGE_ID;
    }


}
