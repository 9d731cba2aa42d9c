/*
 * Finds SavedImage rows that nothing references any more, stamps them with the date their usage
 * stopped being found, and deletes them once that stamp is older than a configured number of days.
 * A scheduled entry point and a server-start entry point each check the configured starting mode
 * before handing a cleaning task to DbMaintenanceTasks. doCleaning runs inside one Hibernate
 * session. It gathers every referenced image id and notes references to ids absent from the
 * SavedImage table, updates the usageNotFoundDate marks through a RestoTemp batch, deletes stale
 * rows, and on non-chain servers may schedule forced import of the missing images.
 */
package resto.db.cleaning.images;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.IncorrectReferenceException;
import resto.MissingReference;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.api.ExternalHierarchy;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.config.tableseditor.RestaurantSectionSchema;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.RestoTemp;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.RestrictionUtils;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.front.CafeSetup;
import resto.front.User;
import resto.replication.ServerAbstractDataReplicator;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.rpc.UsesDB;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Scheduled job whose run is tracked by the BackgroundTaskTracker given to the constructor;
 * callers obtain the shared instance through getSingleton rather than constructing it.
 */
public class SavedImageCleaner extends TrackedScheduledJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected SavedImageCleaner(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    public static SavedImageCleaner getSingleton() {
        return RestoServiceLocator.get(SavedImageCleaner.class);
    }

    /**
     * Returns quietly until the runtime has started and entities are loaded, because reference
     * collection reads every entity through EntityManager.getAllCopy. Any exception is logged and
     * not rethrown, so a failed run does not escape to the scheduler.
     */
    public void execute() {
        try {
            if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
                return;
            }

            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            if (!em.isEntitiesLoaded()) {
                return;
            }

            StartingMode startingMode = RestoServiceLocator.get(RestoProperties.class).getSavedImageCleanerStartingMode();
            // Only BY_SCHEDULE and FULL allow the scheduled run; DISABLED and ON_STARTUP log the
            // mode and stop.
            if (startingMode != StartingMode.BY_SCHEDULE && startingMode != StartingMode.FULL) {
                LOG.info.format("SavedImage cleaning by schedule is disabled: saved-image-cleaner-starting-mode = %s", startingMode);
                return;
            }

            Runnable cleanImagesTask = DbMaintenanceTasks.createCleanSavedImagesTask();
            DbMaintenanceTasks.tryRunDbMaintenanceTask(3600000L, cleanImagesTask);
        }
        catch (Exception e) {
            LOG.error.format(e, "An error occurred while processing events' cleaning invoked from Spring Scheduler");
        }
    }

    /**
     * Startup counterpart of execute: only ON_STARTUP and FULL proceed. It uses
     * runDbMaintenanceTask rather than the try variant and has no catch, so failures reach the
     * caller.
     */
    public void executeOnServerStart() {
        StartingMode startingMode = RestoServiceLocator.get(RestoProperties.class).getSavedImageCleanerStartingMode();
        if (startingMode != StartingMode.ON_STARTUP && startingMode != StartingMode.FULL) {
            LOG.info.format("SavedImage cleaning on startup is disabled: saved-image-cleaner-starting-mode = %s", startingMode);
            return;
        }
        DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createCleanSavedImagesTask());
    }

    public void doCleaning() {
        HibernateSession.exec(() -> {
            // TRUE_CRITERION selects every row, so this list holds the id of every SavedImage
            // currently stored; it is the reference set for missing-image checks.
            List<Guid> allDbSavedImageIds = HibernateUtil.fetchAllIds(SavedImage.class, RestrictionUtils.TRUE_CRITERION);
            Collection<MissingReference> missingReferences = new ArrayList<>();
            Set<Guid> usedImageIds = collectImageReferences(allDbSavedImageIds, missingReferences);
            // Marking must come before deletion, because the delete selects rows only by the
            // usageNotFoundDate set here.
            int newUnusedImagesCount = updateUsageNotFoundDateIfNeeded(usedImageIds);
            int deletedImagesCount = deletedUnusedSavedImages();
            LOG.info.format("SavedImages cleaning completed. Before cleaning count: %s, new usage not found: %s, deleted: %s",
                allDbSavedImageIds.size(), newUnusedImagesCount, deletedImagesCount);
            // Chain servers never schedule forced import, even when missing references were found.
            if (!missingReferences.isEmpty() && !ServerInstance.isChain()) {
                int missingReferencesLimit = RestoServiceLocator.get(RestoProperties.class).getSavedImageCleanerMissingReferencesLimit();
                Collection<MissingReference> referencesToSchedule;
                // Example: 250 missing references with a limit of 100 logs "100 … 250 total" and
                // schedules only the first 100 in collection order; 80 missing would all be
                // scheduled.
                if (missingReferences.size() > missingReferencesLimit) {
                    LOG.warn.format("Scheduling forced import of %d missing SavedImages, %d total. Limit is %d", missingReferencesLimit, missingReferences.size(), missingReferencesLimit);
                    referencesToSchedule = missingReferences.stream().limit(missingReferencesLimit).collect(Collectors.toList());
                }
                else {
                    referencesToSchedule = missingReferences;
                }
                RestoServiceLocator.get(ServerAbstractDataReplicator.class).scheduleForcedImportOfMissingEntriesIfNeeded(new IncorrectReferenceException(referencesToSchedule));
            }
        });
    }

    /**
     * Unions the ids of every referencing source into one set, so an id used by several entities
     * counts once. Only the product, assembly chart, product group, user and signature sources
     * also record missing references; the department, cafe, corporation, section schema and
     * external hierarchy sources only contribute ids.
     */
    private Set<Guid> collectImageReferences(List<Guid> allDbSavedImageIds, Collection<MissingReference> missingReferences) {
        Set<Guid> imageReferences = new HashSet<>();
        imageReferences.addAll(getProductImages(allDbSavedImageIds, missingReferences));
        imageReferences.addAll(getAssemblyChartImageIds(allDbSavedImageIds, missingReferences));
        imageReferences.addAll(getProductGroupImageIds(allDbSavedImageIds, missingReferences));
        imageReferences.addAll(getUserPhotoIds(allDbSavedImageIds, missingReferences));
        imageReferences.addAll(getDepartmentBackgroundIds());
        imageReferences.addAll(getSignatureImageIds(allDbSavedImageIds, missingReferences));
        imageReferences.addAll(CafeSetup.getCafe().getImageIds());
        imageReferences.addAll(getCorporationImageIds());
        imageReferences.addAll(getRestaurantSectionSchemaImageIds());
        imageReferences.addAll(getExternalImagesIds());
        return imageReferences;
    }


    /**
     * Every id from getImageIds is treated as used, but only the front image is checked against
     * the stored ids and reported as missing.
     */
    private Collection<Guid> getProductImages(List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences) {
        Set<Guid> result = new HashSet<>();
        List<Product> products = RestoServiceLocator.get(EntityManager.class).getAllCopy(Product.class);
        for (Product product : products) {
            Set<Guid> imageIds = product.getImageIds();
            result.addAll(imageIds);
            Guid imageId = SavedImageUtil.extractImageId(product.getFrontImage());
            if (imageId != null) {
                addMissingReferenceIfNeeded(imageId, allSavedImageIds,missingReferences,product, String.format("%s.frontImage", Product.class.getSimpleName()));
            }
        }
        return result;
    }

    private Set<Guid> getAssemblyChartImageIds(List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences) {
        // Reads only product, id and picture by projection instead of loading whole AssemblyChart
        // entities; charts without a picture are excluded by the criteria.
        ProjectionBuilder projectionBuilder = new ProjectionBuilder()
            .append(AssemblyChart.PRODUCT.typedValue())
            .append(AssemblyChart.ID.typedValue())
            .append(AssemblyChart.PICTURE.typedValue());
        Criteria criteria = HibernateSession.get()
            .createCriteria(AssemblyChart.class)
            .add(AssemblyChart.PICTURE.isNotNull());
        List<CriteriaResult> criteriaResults = projectionBuilder.buildAndList(criteria);
        Set<Guid> result = new HashSet<>();
        DepartmentEntity currentDepartment = tryGetCurrentDepartment();
        criteriaResults.forEach(criteriaResult -> {
            SavedImageInfo savedImageInfo = criteriaResult.get(AssemblyChart.PICTURE.typedValue());
            Guid imageId = SavedImageUtil.extractImageId(savedImageInfo);
            if (imageId != null) {
                result.add(imageId);
                Product product = criteriaResult.get(AssemblyChart.PRODUCT.typedValue());
                // missing images are reported only for charts of products visible to this department
                if (currentDepartment != null && product != null && product.isVisibleFor(currentDepartment)) {
                    Guid assemblyChartId = criteriaResult.get(AssemblyChart.ID.typedValue());
                    // No chart entity is loaded, so the referencing info is built from the
                    // projected id with an empty third argument.
                    CachedEntityInfo referencingAssemblyChartInfo = new CachedEntityInfo(AssemblyChart.class.getSimpleName(), assemblyChartId, "");
                    addMissingReferenceIfNeeded(imageId, allSavedImageIds, missingReferences, referencingAssemblyChartInfo, String.format("%s.picture", AssemblyChart.class.getSimpleName()));
                }
            }
        });
        return result;
    }

    @Nullable
    private DepartmentEntity tryGetCurrentDepartment() {
        ServerNode serverNode = ServerInstance.getCurrent().getCurrentNode();
        return !serverNode.isChainNode() && serverNode.getRmsDepartment() != null ? serverNode.getRmsDepartment().getDepartment() : null;
    }

    /**
     * Every image id of each group is both kept as used and checked for absence, each reported
     * under the frontImage path.
     */
    private Set<Guid> getProductGroupImageIds(List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences) {
        Set<Guid> result = new HashSet<>();
        List<ProductGroup> productGroups = RestoServiceLocator.get(EntityManager.class).getAllCopy(ProductGroup.class);
        for (ProductGroup productGroup : productGroups) {
            Set<Guid> imageIds = productGroup.getImageIds();
            result.addAll(imageIds);
            imageIds.forEach(imageId -> addMissingReferenceIfNeeded(imageId, allSavedImageIds, missingReferences, productGroup, String.format("%s.frontImage", ProductGroup.class.getSimpleName())));
        }
        return result;
    }

    /**
     * Each user's image ids are kept as used and any absent one is reported under the photo path.
     */
    private Collection<Guid> getUserPhotoIds(List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences) {
        Set<Guid> result = new HashSet<>();
        List<User> users = RestoServiceLocator.get(EntityManager.class).getAllCopy(User.class);
        for (User user : users) {
            Set<Guid> imageIds = user.getImageIds();
            result.addAll(imageIds);
            imageIds.forEach(imageId -> addMissingReferenceIfNeeded(imageId, allSavedImageIds,missingReferences, user, String.format("%s.photo", User.class.getSimpleName())));
        }
        return result;
    }

    /**
     * Department background images are kept as used without any missing-reference check.
     */
    private Collection<Guid> getDepartmentBackgroundIds() {
        List<Department> departments = RestoServiceLocator.get(EntityManager.class).getAllCopy(Department.class);
        Set<Guid> result = new HashSet<>();
        departments.forEach(department -> result.addAll(department.getImageIds()));
        return result;
    }

    /**
     * The corporation's images count as used only on chain servers or registered servers;
     * otherwise this source adds nothing.
     */
    private Collection<Guid> getCorporationImageIds() {
        Set<Guid> result = new HashSet<>();
        if (ServerInstance.isChain() || ServerInstance.getCurrent().isRegistered()) {
            Corporation corporation = CorporationService.getCorporation();
            result.addAll(corporation.getImageIds());
        }
        return result;
    }

    /**
     * All legal-person images are kept as used, but an absent one is reported only when that legal
     * person is the parent of the current department.
     */
    private Collection<Guid> getSignatureImageIds(List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences) {
        Set<Guid> result = new HashSet<>();
        DepartmentEntity currentDepartment = tryGetCurrentDepartment();
        List<JurPerson> jurPersons = RestoServiceLocator.get(EntityManager.class).getAllCopy(JurPerson.class);
        for (JurPerson jurPerson : jurPersons) {
            Set<Guid> imageIds = jurPerson.getImageIds();
            result.addAll(imageIds);
            imageIds.forEach(imageId -> {
                // A null current department skips reporting entirely.
                if (currentDepartment != null && currentDepartment.getParent().equals(jurPerson)) {
                    addMissingReferenceIfNeeded(imageId, allSavedImageIds,missingReferences, jurPerson, String.format("%s.officialEmployees[].signatureImage", JurPerson.class.getSimpleName()));
                }
            });
        }
        return result;
    }

    /**
     * Section schema images are kept as used; no missing check is made for them.
     */
    private Collection<Guid> getRestaurantSectionSchemaImageIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<Guid> result = new HashSet<>();
        for (RestaurantSectionSchema restaurantSectionSchema : em.getAllCopy(RestaurantSectionSchema.class)) {
            result.addAll(restaurantSectionSchema.getImageIds());
        }
        return result;
    }

    /**
     * External hierarchy images are kept as used; no missing check is made for them.
     */
    private Collection<Guid> getExternalImagesIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<Guid> result = new HashSet<>();
        em.getAllCopy(ExternalHierarchy.class)
            .forEach(externalHierarchy -> result.addAll(externalHierarchy.getImageIds()));
        return result;
    }

    /**
     * Adapter for loaded entities: wraps the entity in a CachedEntityInfo and delegates to the
     * info-based overload.
     */
    private void addMissingReferenceIfNeeded(Guid imageId, List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences, CachedEntity referencingEntity, String referencingPath) {
        CachedEntityInfo referencingInfo = new CachedEntityInfo(referencingEntity);
        addMissingReferenceIfNeeded(imageId, allSavedImageIds, missingReferences, referencingInfo, referencingPath);
    }

    private void addMissingReferenceIfNeeded(Guid imageId, List<Guid> allSavedImageIds, Collection<MissingReference> missingReferences, CachedEntityInfo referencingInfo, String referencingPath) {
        // Checks presence by a scan of the id list for each call. An id referenced by several
        // entities and absent from the table produces one MissingReference per reference.
        if (!allSavedImageIds.contains(imageId)) {
            CachedEntityInfo missingImageInfo = new CachedEntityInfo(SavedImage.class.getSimpleName(), imageId, "");
            MissingReference missingReference = new MissingReference(missingImageInfo, referencingInfo, referencingPath);
            missingReferences.add(missingReference);
        }
    }

    @UsesDB(write = true)
    private int updateUsageNotFoundDateIfNeeded(Set<Guid> usedImageIds) {
        // With no used ids the method marks nothing and returns 0, so an empty reference set never
        // flags all images as unused.
        if (usedImageIds.isEmpty()) {
            return 0;
        }

        // A fresh requestId isolates this run's rows in RestoTemp from other batches sharing the
        // table.
        Guid requestId = Guid.next();
        Connection connection = HibernateSession.getJDBCConnection();
        RestoTemp.fillData(connection, requestId, usedImageIds);
        // The operation date becomes the usageNotFoundDate stamp for newly unused images.
        Date opDate = TerminalSessionImpl.getOpDate();

        // clear the mark on images that are used again, then mark newly unused ones with the operation date
        int restoredUsageCount = new QueryBuilder("" +
            "UPDATE SavedImage                     \n" +
            "   SET usageNotFoundDate = NULL       \n" +
            "  FROM (                              \n" +
            "    SELECT valueId                    \n" +
            "      FROM RestoTemp                  \n" +
            "     WHERE requestId = ?              \n" +
            "    ) rt                              \n" +
            " WHERE SavedImage.id = rt.valueId     \n" +
            "   AND usageNotFoundDate IS NOT NULL; \n", requestId).executeUpdate(connection);
        // Count of images whose stamp was cleared because they are referenced again; logged only
        // at debug level.
        if (LOG.isDebugEnabled() && restoredUsageCount > 0) {
            LOG.debug.format("Usage was found for unused SavedImages, count = %s", restoredUsageCount);
        }
        // Stamps only rows not yet stamped and absent from the batch, so an already-stamped image
        // keeps its first date and its keep period is counted from first detection. Each stamped
        // row also gets revision set to DBVersion's revision plus one and lastModifyNode cleared;
        // the returned count covers only these newly stamped rows.
        int newUnusedImagesCount = new QueryBuilder("" +
            "UPDATE SavedImage                                      \n" +
            "   SET usageNotFoundDate = ?                           \n" +
            "     , revision = (SELECT revision + 1 FROM DBVersion) \n" +
            "     , lastModifyNode = NULL                           \n" +
            " WHERE usageNotFoundDate IS NULL                       \n" +
            "   AND NOT EXISTS (                                    \n" +
            "     SELECT valueId                                    \n" +
            "       FROM RestoTemp                                  \n" +
            "      WHERE requestId = ?                              \n" +
            "        AND SavedImage.id = RestoTemp.valueId          \n" +
            " );                                                    \n", opDate, requestId).executeUpdate(connection);
        // Removes this run's batch rows once both updates have used them.
        RestoTemp.clearData(connection, requestId);
        return newUnusedImagesCount;
    }

    /**
     * Deletes every image whose stamp is strictly earlier than midnight today minus the keep-days
     * setting. Example: with 30 keep days, run at any hour of a given day, the cutoff is that
     * day's 00:00 minus 30 days; an image stamped earlier than that is deleted, one stamped at or
     * after it stays. Unstamped rows never match the comparison and are kept.
     */
    private int deletedUnusedSavedImages() {
        int unusedSavedImageLifeDays = RestoServiceLocator.get(RestoProperties.class).getSavedImageCleanerUnusedKeepDays();
        Date date = DateUtils.toDate(LocalDate.now().atStartOfDay().minusDays(unusedSavedImageLifeDays));
        return new QueryBuilder("DELETE FROM SavedImage WHERE usageNotFoundDate < ?", date)
            .executeUpdate(HibernateSession.getJDBCConnection());
    }

    /**
     * Controls which entry points run cleaning: FULL enables both, ON_STARTUP and BY_SCHEDULE one
     * each, DISABLED neither.
     */
    public enum StartingMode {
        DISABLED, ON_STARTUP, BY_SCHEDULE, FULL;

        /**
         * Builds, without throwing, an exception naming the rejected mode and listing all four
         * valid ones.
         */
        public static RestoException newUnsupportedException(StartingMode mode) {
            return RestoException.format("saved-image-cleaner-starting-mode=%s is not supported. Valid modes are: %s", mode, Arrays.deepToString(StartingMode.values()));
        }
    }
}
