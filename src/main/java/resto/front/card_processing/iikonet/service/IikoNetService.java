/*
 * Exposes a remote operation, "iikoNet", that saves IikoNet settings while keeping at most one
 * settings entity per related type. It loads every non-deleted settings copy, finds the one whose
 * related type matches the incoming value, and rejects the call if two stored entities already
 * match. If a match exists under another id, the incoming value takes that id, so the save updates
 * the stored entity and no duplicate row is added.
 */
package resto.front.card_processing.iikonet.service;

import com.google.common.base.Objects;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для iIkoNetSettings'ов.
 */
@RemoteService(name = "iikoNet")
public class IikoNetService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Метод для создания или обновления IikoNetSettings обновление происходит, если объект в БД и переданный
     * имеют одинаковые значения {@code IikoNetSettings#relatedType}.
     *
     * @param iikoNetSettings новый объект IikoNetSettings или объект с которым сматчились значения {@code IikoNetSettings#relatedType}
     */
    @Op
    public static void updateOrCreateIikoNetSettings(@Arg("iikoNetSettings") @NotNull ByValue<IikoNetSettings> iikoNetSettings) {
        // The entity manager is looked up on each call, not held in a field.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Works on copies of the stored entities, so the loop only reads them and never changes
        // managed state.
        final Collection<IikoNetSettings> settingsCollection = em.getAllNotDeletedCopy(IikoNetSettings.class);
        IikoNetSettings originalSettings = null;
        for (IikoNetSettings settings : settingsCollection) {
            // Guava's Objects.equal treats two nulls as equal, so a stored entity with a null
            // related type matches an incoming null related type too.
            if (Objects.equal(settings.getRelatedType(), iikoNetSettings.value().getRelatedType())) {
                // A second match means the stored data already breaks the one-per-type rule; the
                // call fails before saving, and the message lists both stored entities and the
                // incoming value.
                if (originalSettings != null) {
                    throw RestoException.format("There is already two IikoNetSettings for %s!%n%s%n%s%n%s",
                            settings.getRelatedType(), originalSettings, settings, iikoNetSettings.value());
                }
                originalSettings = settings;
            }
        }
        // With no match, or a match with the same id, the incoming value is saved as is.
        if (originalSettings != null && !Objects.equal(originalSettings.getId(), iikoNetSettings.value().getId())) {
            LOG.warn.format("Attempt to save duplicate IikoNetSettings for %s prevented! Existing entity will be updated instead.%s%n%s",
                    originalSettings.getRelatedType(), originalSettings, iikoNetSettings.value());
            // Example: stored settings with id A and incoming settings with id B for the same
            // type; the incoming id becomes A, so the save overwrites A and B is never stored.
            iikoNetSettings.value().setId(originalSettings.getId());
        }

        EntityUtil.saveOrUpdateEntity(iikoNetSettings);
    }
}
