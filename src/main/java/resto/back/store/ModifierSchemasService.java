/*
 * Exposes remote operations for modifier schemas: one saves an incoming schema after validating
 * and normalizing its modifier bindings, and one sets or clears its deleted flag.
 * createOrUpdateModifierSchema unwraps the by-value argument, runs checkAndFixBeforeSave on it,
 * then hands it to the EntityManager's mergeSaveOrUpdate and returns the same object.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.rpc.RemoteService;

@RemoteService(name = "modifierSchemas")
public class ModifierSchemasService {

    @Op
    public static ModifierSchema createOrUpdateModifierSchema(
            @Arg("modifierSchema") @NotNull ByValue <ModifierSchema> modifierSchemaBr
    ) {
        ModifierSchema result = modifierSchemaBr.value();
        checkAndFixBeforeSave(result);
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(result);
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    private static void checkAndFixBeforeSave(@NotNull ModifierSchema modifierSchema) {
        for (ChoiceBinding choiceBinding : modifierSchema.getModifiers()) {
            if (choiceBinding.getFreeOfChargeAmount() != 0) {
                throw RestoException.format("Free of charge amount must be 0 in a modifier schema!");
            }
            choiceBinding.setDefaultAmount(0);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Op
    public static void deleteOrRestoreModifierSchema(
            @Arg("modifierSchema") @NotNull ModifierSchema modifierSchema,
            @Arg("delete") boolean delete
    ) {
        // True marks the schema deleted; false restores it.
        modifierSchema.setDeleted(delete);
    }

}
