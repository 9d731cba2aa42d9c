/*
 * Holds one settings record for delivery terminals: whether external deliveries are auto-assigned
 * and what to do with an order that fails validation. Every instance is built with the same Guid,
 * so it acts as a single cached root entity whose two fields are updatable.
 */
package resto.front.delivery;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AutoAssignDeliveryTerminalSettings extends PersistedEntity {

    @Updatable
    @DefaultBool(true)
    private boolean autoAssignExternalDeliveries;

    @Updatable
    @DefaultNull
    private ActionOnValidationRejection actionOnValidationRejection;

    /**
     * Named Guid shared by every instance; the constructor always passes it to the parent.
     */
    private static final Guid ID = Guid.named("AutoAssignDeliveryTerminalSettings");

    public AutoAssignDeliveryTerminalSettings() {
        super(ID);
        // A freshly constructed object starts with CREATE_PROBLEM, although the column default is
        // null; autoAssignExternalDeliveries has no initializer and starts false.
        actionOnValidationRejection = ActionOnValidationRejection.CREATE_PROBLEM;
    }

    public boolean isAutoAssignExternalDeliveries() {
        return autoAssignExternalDeliveries;
    }

    public void setAutoAssignExternalDeliveries(boolean autoAssignExternalDeliveries) {
        this.autoAssignExternalDeliveries = autoAssignExternalDeliveries;
    }

    public ActionOnValidationRejection getActionOnValidationRejection() {
        return actionOnValidationRejection;
    }

    public void setActionOnValidationRejection(ActionOnValidationRejection actionOnValidationRejection) {
        this.actionOnValidationRejection = actionOnValidationRejection;
    }
}
