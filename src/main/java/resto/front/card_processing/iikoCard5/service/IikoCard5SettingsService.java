/*
 * Saves a settings entity while keeping at most one non-deleted record for each related type. It
 * loads every non-deleted copy from the entity manager and keeps those whose related type matches
 * the incoming value. It stops if more than one matches. If exactly one matches under a different
 * id, the incoming value takes that id, so the save updates the existing record rather than adding
 * a second one.
 */
package resto.front.card_processing.iikoCard5.service;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "iikoCard5Settings")
public class IikoCard5SettingsService {
    private final static RestoLogger LOG = RestoLogger.getLogger(IikoCard5SettingsService.class);

    @Op
    public static void updateOrCreateIikoCard5Settings(
            @Arg("iikoCard5Settings")
            @NotNull ByValue<IikoCard5Settings> iikoCard5Settings
    ) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<IikoCard5Settings> existingSettings =
                em.getAllNotDeletedCopy(IikoCard5Settings.class)
                        .stream()
                        .filter(s -> Objects.equal(s.getRelatedType(), iikoCard5Settings.value().getRelatedType()))
                        .collect(Collectors.toList());
        // This runs before getOnlyElement, which would also throw on two or more elements, so the
        // error names the type and lists the duplicates.
        if (existingSettings.size() > 1) {
            throw RestoException.format(
                    "Duplicated IikoCard5Settings for payment type '%s' detected: %s.",
                    iikoCard5Settings.value().getRelatedType(),
                    existingSettings
            );
        }

        // Null when no record of this type exists; the incoming entity is then saved unchanged.
        IikoCard5Settings originalSettings = Iterables.getOnlyElement(existingSettings, null);
        if (originalSettings != null && !Objects.equal(originalSettings.getId(), iikoCard5Settings.value().getId())) {
            LOG.warn.format(
                    "Attempt to save duplicate IikoCard5Settings for %s prevented! Existing entity will be updated instead.%s%n%s",
                    originalSettings.getRelatedType(),
                    originalSettings,
                    iikoCard5Settings.value()
            );

            // This changes the caller's value in place, so the save below targets the existing
            // record's id.
            iikoCard5Settings.value().setId(originalSettings.getId());
        }

        EntityUtil.saveOrUpdateEntity(iikoCard5Settings);
    }
}
