/*
 * Supports a replication import that may need database state it did not receive.
 * getPreloadEntities picks which placeholder and created entities of preload-requiring classes
 * should be read. callAndTryPreloadIfNeeded and callAndCheckInDbIfNeeded run the import action
 * and, on one of two exceptions, do the database work and run the action once more. Non-cached
 * entities are read by the private loader whose map goes into ReplicationResult, while cached
 * entities are checked by the public loadEntitiesFromDb(Collection) to guard the closed period.
 * injectEntitiesToContext then copies loaded state into the context's placeholders.
 */
package resto.replication;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.brand.out.BrandInfo;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;
import resto.utils.profiling.Profiler;
import resto.utils.reflect.ReflectionUtil;

/**
 * Holds only static helpers; apart from the logger and two limits it keeps no state, and each
 * method builds its own maps.
 */
@SuppressWarnings("ConstantConditions")
public class ReplicationHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Максимальное количество подробно логируемых сущностей одного класса
     */
    private static final int MAX_SPAM_COUNT = 5;

    /**
     * Максимальное количество ошибок загрузки одного класса и выводимых примеров ошибок
     */
    private static final int MAX_LINES_COUNT = 20;

    /**
     * Collects, by identity, every uninitialized entity whose class loader reports preload as
     * required, plus every created entity whose class both requires preload and passes
     * preloadRequired, where null lets all classes pass. Each class's loader is asked at most once
     * per source thanks to the per-class caches. When nothing qualifies the set is empty and only
     * a trace line is logged.
     */
    @UsesDB
    @NotNull
    public static Set<CachedEntity> getPreloadEntities(@NotNull UpdatableConversionContext conversionContext, @Nullable Predicate<Class<?>> preloadRequired) {
        Map<Class<CachedEntity>, Boolean> preloadRequiredCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> uninitializedEntitiesByClass = new HashMap<>();

        conversionContext.getUninitializedEntities()
                .stream()
                .filter(entity -> preloadRequiredCached.computeIfAbsent(TypesUtil.getDataClass(entity), cls -> AllEntityLoaders.getEntityLoader(cls).isPreloadRequired()))
                .forEach(entity -> uninitializedEntitiesByClass.computeIfAbsent(TypesUtil.getDataClass(entity), cls -> new ArrayList<>()).add(entity));

        Map<Class<CachedEntity>, Boolean> preloadRequiredNotCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> createdEntitiesByClass = new HashMap<>();

        // Created entities also go through preloadRequired, so their per-class answers are cached
        // in a separate map from the uninitialized ones.
        conversionContext.getCreatedEntities()
                .stream()
                .filter(entity -> preloadRequiredNotCached.computeIfAbsent(TypesUtil.getDataClass(entity), cls -> (
                        AllEntityLoaders.getEntityLoader(cls).isPreloadRequired() && (preloadRequired == null || preloadRequired.test(cls))))
                )
                .forEach(entity -> createdEntitiesByClass.computeIfAbsent(TypesUtil.getDataClass(entity), cls -> new ArrayList<>())
                        .add(entity));

        // An identity set keeps equal but distinct objects and drops an object added twice. Both
        // totals come from set sizes before and after adding created entities, so with 3
        // uninitialized and 2 created, one of them shared, the totals are 3 and 1.
        Set<CachedEntity> preloadEntities = new IdentityHashSet<>();
        uninitializedEntitiesByClass.values().forEach(preloadEntities::addAll);
        final int uninitializedEntitiesByClassTotal = preloadEntities.size();
        createdEntitiesByClass.values().forEach(preloadEntities::addAll);
        final int createdEntitiesByClassTotal = preloadEntities.size() - uninitializedEntitiesByClassTotal;
        if (preloadEntities.isEmpty()) {
            LOG.trace("Loading from DB: no non-cached entities to preload, skipping force load");
        } else if (LOG.isDebugEnabled())
            LOG.debug.format("Loading from DB: %d uninitialized: %s, %d preload required: %s",
                    uninitializedEntitiesByClassTotal, formatCounts(uninitializedEntitiesByClass),
                    createdEntitiesByClassTotal, formatCounts(createdEntitiesByClass));

        return preloadEntities;
    }

    /**
     * Renders each class with its list size, such as [Foo x 3, Bar x 1]; the order follows map
     * iteration, which for the HashMaps passed here is unspecified.
     */
    private static String formatCounts(@NotNull Map<Class<CachedEntity>, ? extends Collection<?>> entitiesByClass) {
        return entitiesByClass.entrySet().stream()
                .map(entry -> String.format("%s x %d", entry.getKey().getSimpleName(), entry.getValue().size()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Adapts a Runnable to the Supplier form by returning a dummy 0, so void import actions get
     * the same preload and closed-period retries.
     */
    public static void runAndTryPreloadIfNeeded(ReplicationResult result, Runnable mainAction) {
        callAndTryPreloadIfNeeded(result, () -> {
            mainAction.run();
            return 0;
        });
    }

    /**
     * Выполняет action; если он завершился исключением ReplicationPreloadRequiredException,
     * загружает из БД нужные сущности и выполняет action повторно
     *
     * @param result - результат импорта, в который сохраняются загруженные из БД сущности
     * @param action - основное действие импорта
     */
    @Nullable
    public static <T> T callAndTryPreloadIfNeeded(ReplicationResult result, Supplier<T> action) {
        // The action runs at most twice through this method; a second
        // ReplicationPreloadRequiredException from the retry is not caught and propagates.
        // Clearing loaded entities first means the first attempt starts without a map left in
        // result by an earlier call.
        try {
            // При неудаче получим информацию по каким данным делать предзагрузку - то есть ReplicationPreloadRequiredException
            // Если основной action сработает, то просто вернем результат
            result.setLoadedEntities(null);
            return callAndCheckInDbIfNeeded(result, action);
        } catch (ReplicationPreloadRequiredException e) {
            // The internal loader returns a map, possibly empty, or throws a RestoException when
            // any read failed, in which case the action is not retried.
            result.setLoadedEntities(Objects.requireNonNull(loadEntitiesFromDb(e)));
            LOG.debug.format("Restarting replication import after entities preload: %s", e.getMessage());
            // А теперь делаем повторно с предзагруженными взамен недостающих данными
            return callAndCheckInDbIfNeeded(result, action);
        }
    }

    /**
     * Выполняет action; если он завершился исключением ImportEntitiesInClosedPeriodException,
     * проверяет сущности в БД и выполняет action повторно
     *
     * @param result - результат импорта, в котором отмечается, что сущности уже проверены в БД
     * @param action - основное действие импорта
     */
    @Nullable
    public static <T> T callAndCheckInDbIfNeeded(ReplicationResult result, Supplier<T> action) {
        // Also retries at most once: checkEntitiesInDb throws a DisplayableException when any
        // checked entity already exists in the database. The retry therefore happens only when
        // none does, after the ISE discounts are queued for deletion and result is flagged as
        // already checked. A second ImportEntitiesInClosedPeriodException propagates.
        try {
            return action.get();
        } catch (ImportEntitiesInClosedPeriodException e) {
            checkEntitiesInDb(e.getDbMightContainInClosedPeriod());
            addDeletedEntitiesIfNeeded(result, e);
            LOG.debug.format(e, "Restarting replication import after entities id check in DB");
            result.setAlreadyCheckedEntitiesInDb(true);
            return action.get();
        }
    }

    /**
     * Reads the entities a caught ReplicationPreloadRequiredException names; its uninitialized
     * subset decides which are references and which are backups.
     */
    public static Map<Guid, CachedEntity> loadEntitiesFromDb(ReplicationPreloadRequiredException e) {
        return loadEntitiesFromDb(e.getPreloadEntities(), e.getUninitializedEntities());
    }

    @NotTransacted
    private static Map<Guid, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> preloadEntities, @NotNull Set<CachedEntity> uninitializedEntities) {
        // The profiler name carries both sizes, and ending the measurement in finally times failed
        // reads too; the work itself runs inside HibernateSession.exec.
        String profilerName = String.format("ReplicationHelper.loadEntitiesFromDb(%d, %d)", preloadEntities.size(), uninitializedEntities.size());
        LOG.debug.format("Processing '%s'", profilerName);
        final Profiler profiler = new Profiler(profilerName);
        long start = profiler.begin();
        try {
            return HibernateSession.exec(() -> loadEntitiesFromDbInternal(preloadEntities, uninitializedEntities));
        } finally {
            profiler.end(start);
        }
    }

    /**
     * Reads each non-cached entity by id and sorts the outcome four ways: referenced placeholders
     * found or not found, and backups of imported entities found or not found. Only found entities
     * enter the returned map, keyed by id in load order. A missing backup counts as a new entity,
     * not an error; read exceptions are gathered and thrown together at the end.
     */
    @UsesDB
    @NotNull
    private static Map<Guid, CachedEntity> loadEntitiesFromDbInternal(@NotNull Collection<CachedEntity> preloadEntities, @NotNull Set<CachedEntity> uninitializedEntities) {
        Map<Guid, CachedEntity> loadedEntities = new LinkedHashMap<>(); // сохраняем порядок загрузки
        final Multimap<Class<?>, CachedEntity> uninitializedFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> uninitializedNotFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> backupsFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> backupsNotFound = ArrayListMultimap.create();
        // A sorted set whose add returns true only the first time, so the cacheable-class warning
        // is logged once per class name.
        final Set<String> badClasses = new TreeSet<>();
        ObjectNotFoundException cause = null;
        final Map<String, CachedEntity> failedToLoadExamples = new TreeMap<>();
        final LoggingMultiMap<String, CachedEntity> failedToLoad = new LoggingMultiMap<>();
        final LoggingMultiMap<String, CachedEntity> notFoundInDb = new LoggingMultiMap<>();
        final LoggingMultiMap<String, CachedEntity> foundInDb = new LoggingMultiMap<>();

        for (CachedEntity entity : preloadEntities) {
            final Class dataClass = TypesUtil.getDataClass(entity);
            final String entityClassName = dataClass.getSimpleName();
            final Guid entityId = entity.getId();
            LOG.trace.format("Loading %s[%s]", entityClassName, entityId);
            // Проверим, что сущность некэшируемая
            CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(dataClass);
            // Cacheable classes are never preloaded here; such entities are skipped and appear in
            // no result or counter.
            if (loader.isCacheable()) {
                if (badClasses.add(entityClassName)) {
                    LOG.warn.format("Preloading of cached entity of %s is not allowed: %s", dataClass, entity);
                }
                continue; // не загружаем
            }
            // Загружаем сущность, обрабатываем ошибку чтения
            CachedEntity loadedEntity;
            try {
                loadedEntity = loader.get(dataClass, entityId);
            } catch (ObjectNotFoundException e) {
                // Не прерываем загрузку, чтобы собрать все ошибки
                loadedEntity = null;
                // Only the latest ObjectNotFoundException becomes the cause of the final
                // exception; examples are keyed by message, so each distinct message keeps its
                // first entity.
                cause = e;
                failedToLoadExamples.putIfAbsent(e.getMessage(), entity);
                final int count = failedToLoad.put(entityClassName, entity);
                // The break leaves the whole loop, not just this class, once the count returned by
                // failedToLoad.put reaches MAX_LINES_COUNT (20). Entities after that point are
                // never read, and the throw below still follows.
                if (count >= MAX_LINES_COUNT) {
                    // Слишком много ошибок одного класса - прекращаем загрузку
                    LOG.error.format(e, "Too many errors: Referenced entity not found when loading %s[%s]", entityClassName, entityId);
                    break;
                }

                LOG.error.format(e, "Referenced entity not found when loading %s[%s]", entityClassName, entityId);
            }

            // Сущность, на которую есть ссылка, но которой нет в данных импорта
            if (uninitializedEntities.contains(entity)) {
                if (loadedEntity == null){
                    uninitializedNotFound.put(dataClass, entity);
                    // Отладочные логи
                    final int count = notFoundInDb.put(entityClassName, entity);
                    // The level depends on the count returned by put compared with MAX_SPAM_COUNT
                    // (5): below it the miss is logged as an error, otherwise only at trace.
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.error : LOG.trace;
                    loggerForLevel.format("Non-cached entity %s[%s] referenced but missed in import data and not found in database!",
                            entityClassName, entityId);
                } else {
                    uninitializedFound.put(dataClass, loadedEntity);
                    // Отладочные логи
                    final int count = foundInDb.put(entityClassName, entity);
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.debug : LOG.trace;
                    loggerForLevel.format("Non-cached entity %s[%s] referenced but missed in import data; original state loaded from database: %s",
                            entityClassName, entityId, loadedEntity);
                    // Only found placeholders and found backups enter the result, keyed by the
                    // loaded entity's id.
                    loadedEntities.put(loadedEntity.getId(), loadedEntity);
                }
                // Referenced placeholders end here and are never counted as backups.
                continue;
            }
            // Сущность - backup
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Non-cached entity %s[%s] present in import data; original state loaded from database: %s", entityClassName, entityId, loadedEntity);
            }
            // A backup absent from the database is new to it, so it is only counted, not reported
            // as an error.
            if (loadedEntity == null) {
                backupsNotFound.put(dataClass, entity);
            } else {
                backupsFound.put(dataClass, loadedEntity);
                loadedEntities.put(loadedEntity.getId(), loadedEntity);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed (%s): requested %d non-cached entities include: %d backups found: %s, %d backups not found (new entities): %s, %d referenced: %s, %d referenced not found: %s",
                    failedToLoad.getMap().isEmpty() ? "succeeded" : "failed", preloadEntities.size(),
                    backupsFound.size(), backupsFound.keys().entrySet(),
                    backupsNotFound.size(), backupsNotFound.keys().entrySet(),
                    uninitializedFound.size(), uninitializedFound.keys().entrySet(),
                    uninitializedNotFound.size(), uninitializedNotFound.keys().entrySet()
            );
        }

        // Any failed read turns the whole preload into a RestoException wrapping the last cause,
        // even if other entities loaded. The message formats failedToLoad's map and lists up to
        // MAX_LINES_COUNT examples, one line each with class, id and error, ordered by message
        // text; with 25 distinct messages it reads "20 of 25 errors shown".
        if (!failedToLoad.getMap().isEmpty() || !failedToLoadExamples.isEmpty()) {
            throw RestoException.wrap(cause).format("Failed to load from DB: %s (max %d per class), %d of %d errors shown:%n%s",
                    EntityUtil.formatEntitiesCounts(failedToLoad.getMap()), MAX_LINES_COUNT,
                    Math.min(MAX_LINES_COUNT, failedToLoadExamples.size()), failedToLoadExamples.size(),
                    failedToLoadExamples.entrySet().stream().limit(MAX_LINES_COUNT).map(entry ->
                            String.format("%s[%s]: %s", entry.getValue().getClass().getSimpleName(), entry.getValue().getId(), entry.getKey())
                    ).collect(Collectors.joining(System.lineSeparator()))
            );
        }
        return loadedEntities;
    }

    /***
     * Метод, контролирующий, чтобы импортируемые данные не попали в закрытый период.
     * Проверяем в БД, существуют ли импортируемые сущности, и если да - выбрасываем исключение.
     *
     * @param mightExistInClosedPeriod Коллекция сущностей для поиска в БД
     */
    @NotTransacted
    public static void checkEntitiesInDb(Collection<CachedEntity> mightExistInClosedPeriod) {
        // Profiling covers only the database read. The returned map is keyed by importing entity
        // and holds every cached entity found, including those whose read threw, mapped to null.
        final String profilerName = String.format("ReplicationHelper.checkEntitiesInDb(%d)", mightExistInClosedPeriod.size());
        LOG.debug.format("Processing '%s'", profilerName);
        final Profiler profiler = new Profiler(profilerName);
        long start = profiler.begin();
        Map<CachedEntity, CachedEntity> importingExistingMap;
        try {
            importingExistingMap = HibernateSession.exec(() -> loadEntitiesFromDb(mightExistInClosedPeriod));
        } finally {
            profiler.end(start);
        }

        // Если существуют сущности, которые мы пытаемся импортировать и которые существуют в БД,
        // выбрасываем исключение, чтобы сообщить об ошибке
        if (!importingExistingMap.isEmpty()) {
            // A non-empty map refuses the import. The user message is a localized header with the
            // edition chosen by ServerInstance.isChain() and the period start date, followed by
            // the first part of the pair; the wrapped RestoException carries a log text with the
            // second part.
            final Pair<String, String> displayableLogsPair = ImportEntitiesInClosedPeriodException.buildMessagePair(importingExistingMap);
            final String startDate = DateUtils.DATETIME_FORMAT.format(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate());
            final String edition = ServerInstance.isChain() ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN;
            final String displayable = LocalizationUtil.getMessage(RestoServerErrors.Replication_importing_entities_in_closed_period_header, edition, startDate) + "\n" + displayableLogsPair.getFirstStrict();
            final String logs = String.format("Importing entities in closed period %s, period start date: %s", edition, startDate) + "\n" + displayableLogsPair.getSecondStrict();
            throw new DisplayableException(displayable, new RestoException(logs));
        }
    }

    /**
     * Загружает из БД скидки ItemSaleEventDiscount для ISE из исключения и добавляет их к удаляемым сущностям.
     *
     * @param result ReplicationResult результат репликации, в который будем добавлять список сущностей для удаления
     * @param e      ImportEntitiesInClosedPeriodException ошибка, содержащая ISE со скидками
     */
    @NotTransacted
    private static void addDeletedEntitiesIfNeeded(@NotNull ReplicationResult result, @NotNull ImportEntitiesInClosedPeriodException e) {
        // With no ISEs to check nothing is queried and no profiler is created.
        if (e.getIseWithDiscounts().isEmpty()) {
            return;
        }
        final String profilerName = String.format("ReplicationHelper.checkItemSaleEventDiscountInDb(%d)", e.getIseWithDiscounts().size());
        if (LOG.isDebugEnabled()) LOG.debug(String.format("Processing '%s'", profilerName));
        final Profiler profiler = new Profiler(profilerName);
        // ищем в БД скидки этих ISE, которые нужно будет удалить
        final List<Guid> ids = EntityUtil.getEntitiesIds(e.getIseWithDiscounts());
        long start = profiler.begin();
        List<ItemSaleEventDiscount> allDiscountsToDelete;
        try {
            allDiscountsToDelete = HibernateSession.exec(() -> PropertyUtil.split1(
                    ids,
                    idsPart -> TypedCriteria.forClass(ItemSaleEventDiscount.class).add(ItemSaleEventDiscount.ISE.isIn(idsPart)).list()
            ));
        } finally {
            profiler.end(start);
        }
        // добавляем найденные скидки к удаляемым сущностям
        result.addAdditionalDeletedEntities((Collection) allDiscountsToDelete);
    }

    /**
     * Checks cached entities against the database, the mirror of the preload path, so
     * non-cacheable classes are skipped with a warning. Each importing entity found is mapped to
     * its database copy, and a read that throws ObjectNotFoundException still counts as existing,
     * mapped to null. Entities whose read returns null are treated as new and handed to
     * DbGuidsFilter as false positives.
     */
    @UsesDB
    public static Map<CachedEntity, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> entitiesMightBeInDb) {
        Map<CachedEntity, CachedEntity> importingExistingMap = Maps.newLinkedHashMap();
        final Collection<CachedEntity> notFound = new ArrayList<>();
        List<CachedEntity> entitiesMightBeInDbSorted = new ArrayList<>(entitiesMightBeInDb);
        // Sorting a copy by runtime class name groups each class together; List.sort is stable, so
        // input order is kept within a class, and this becomes the result map's order.
        entitiesMightBeInDbSorted.sort(Comparator.comparing(c -> c.getClass().getSimpleName()));
        for (CachedEntity importingEntity : entitiesMightBeInDbSorted) {
            Class dataClass = TypesUtil.getDataClass(importingEntity);
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());
            }
            // Проверим, что сущность кэшируемая
            CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(dataClass);
            if (!loader.isCacheable()) {
                LOG.warn.format("Checking of non cached entity of %s is not allowed: %s", dataClass, importingEntity);
                continue; // не загружаем из базы
            }
            // Загружаем сущность, обрабатываем ошибку чтения
            try {
                CachedEntity loadedEntity = loader.get(dataClass, importingEntity.getId());
                if (loadedEntity == null) {
                    notFound.add(importingEntity);
                } else {
                    importingExistingMap.put(importingEntity, loadedEntity);
                }
            } catch (ObjectNotFoundException e) {
                // Не прерываем проверку, сущность считаем существующей в БД
                LOG.warn.format(e, "Referenced entity not found when loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());
                // The null value keeps the entity in the map, so checkEntitiesInDb still counts it
                // as existing and refuses the import.
                importingExistingMap.put(importingEntity, null);
            }

        }
        // The found total includes reads that threw. The not-found list is registered with
        // DbGuidsFilter before returning, even when the caller will then throw.
        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed: requested %d cached entities include: %d found, %d not found (new entities)",
                    entitiesMightBeInDb.size(), importingExistingMap.size(), notFound.size());
        }
        // Регистрируем не найденные в БД сущности как ложные срабатывания фильтра GUID'ов
        DbGuidsFilter.addFalsePositiveGuids(notFound);
        return importingExistingMap;
    }

    /**
     * Fills each placeholder whose id appears in loadedEntities by deep-copying the loaded state
     * into the same object, so existing references to it see the database data. Placeholders
     * without a loaded entity stay uninitialized. The map is the one from the preload path, keyed
     * by id.
     */
    public static void injectEntitiesToContext(@NotNull UpdatableConversionContext conversionContext, @NotNull Map<Guid, CachedEntity> loadedEntities) {
        final List<CachedEntity> uninitializedEntities = new ArrayList<>(conversionContext.getUninitializedEntities()); // исходная коллекция меняется в ходе обработки
        for (final CachedEntity entity : uninitializedEntities) {
            // Matching is by id only, so a loaded entity fills every placeholder with that id.
            if (loadedEntities.containsKey(entity.getId())) {
                // Копируем в заглушку состояние сущности, прочитанной из БД
                ReflectionUtil.unsafeDeepCopy(loadedEntities.get(entity.getId()), entity);
                // Уведомляем контекст, что сущность стала полноценной, а не пустой заглушкой
                conversionContext.onInitialized(entity);
            }
        }
    }
}
