/*
 * Checks that no incoming entity carries a date earlier than the period start date. It scans the
 * collection for the earliest such date and, if one exists, throws a displayable exception naming
 * that entity, the two dates and the application for the target side. A recorded missing reference
 * for that entity switches the exception to the message form and adds the reference to its text.
 * The class is a static utility with a private constructor.
 */
package resto.replication.processor;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.MissingReference;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;

public class CurrentPeriodChecker {
    private CurrentPeriodChecker() {
    }

    public static void validate(
            @NotNull Collection<? extends CachedEntity> entities,
            @NotNull ReplicationContext replicationContext,
            @NotNull Map<Guid, MissingReference> missingReferences) {

        CachedEntity badEntity = null;
        Date badEntityDate = null;

        final Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();

        for (CachedEntity entity : entities) {
            // Entities of force-load classes are exempt from the period check.
            boolean ignoreCheck = AllEntityLoaders.isForceLoadClass(entity.getClass());
            if (ignoreCheck) {
                continue;
            }
            try {
                CachedEntityLoader<? super CachedEntity> entityLoader = AllEntityLoaders.getEntityLoader(entity.getClass());
                // Only loaders that supply a date function are checked; entities of other classes
                // pass without a date.
                if (entityLoader instanceof TimestampedEntityLoader<?>) {
                    TimestampedEntityLoader<? super CachedEntity> timestampedEntityLoader = (TimestampedEntityLoader<? super CachedEntity>) entityLoader;
                    Date date = timestampedEntityLoader.getDateFunction().apply(entity);
                    // Keeps the earliest offending date; null dates are skipped. Example: period
                    // start on the 10th, entities dated the 5th and then the 3rd: the 5th is
                    // stored first, then replaced by the 3rd.
                    if (date != null && date.before(periodStartDate) && (badEntity == null || date.before(badEntityDate))) {
                        badEntity = entity;
                        badEntityDate = date;
                    }
                }
            } catch (RuntimeException | Error e) {
                // Any failure while reading the date gets the entity's details added and is
                // rethrown unchanged, so the caller can tell which entity failed.
                DataProcessorUtil.addSuppressedDetails(e, entity, CurrentPeriodChecker.class, "validate");
                throw e;
            }
        }

        if (badEntity != null) {
            // The application name in the text depends on whether the target is a chain node.
            final boolean chainNode = replicationContext.getSourceTargetPair().getTarget().isChainNode();

            String entityString = badEntity.toString();
            MissingReference missingReference = missingReferences.get(badEntity.getId());
            // A missing reference recorded for the offending entity is appended to its description
            // and produces the message form, with an extra formatted note naming the reference.
            if (missingReference != null) {
                entityString =
                        String.format("%s (%s)", entityString, missingReference);

                throw
                    DisplayableException.message(
                            RestoServerErrors.OneOfObjectsCanNotBeLoaded,
                            DateUtils.DATE_FORMAT.format(badEntityDate),
                            chainNode ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN,
                            DateUtils.DATE_FORMAT.format(periodStartDate),
                            entityString
                    ).format("Attempt to fix missing reference error (%s) failed", missingReference);
            }

            // With no recorded missing reference, the same text is raised through the error form.
            throw
                    DisplayableException.error(
                            RestoServerErrors.OneOfObjectsCanNotBeLoaded,
                            DateUtils.DATE_FORMAT.format(badEntityDate),
                            chainNode ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN,
                            DateUtils.DATE_FORMAT.format(periodStartDate),
                            entityString);
        }
    }

}
