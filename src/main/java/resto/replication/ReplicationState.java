package resto.replication;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Persisted replication progress: the last revision per source/target pair, plus revisions of
 * dependent departments keyed by the master department's GUID.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class ReplicationState extends PersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keyed by source/target pair; a pair with no entry reads as revision -1 through
     * getLastRevision.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<SourceTargetPair, Integer> lastRevisions = new LinkedHashMap<>();
    /**
     * Outer key is the master department, inner map goes from dependent department to its
     * revision. An inner map that becomes empty is removed, so a present key never holds an empty
     * map.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Map<Guid, Integer>> lastAdditionalDepsRevisions = new LinkedHashMap<>();

    protected ReplicationState() { }

    public ReplicationState(Guid id) {
        super(id);
    }

    /**
     * @param event on success its target revision is stored as the last replicated one.
     */
    @Deprecated
    public void processResult(ReplicationEvent event) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("processing event: " + event);
        }

        // Failed events leave the state untouched, so the same range is retried from the stored
        // revision.
        if (event.isSuccess()) {
            setLastRevision(event.getSourceTargetPair(), event.getRevisionTo());
            updateDepartmentsToReplicateNow(event);
        }
    }

    /**
     * Обновляет состояние RMS.
     *
     * <ul>
     *     <li>устанавливает последние ревизии, взятые из event
     *     <li>добавляет последние ревизии для доп. подключений, взятые из replicationContext
     *     <li>убирает отмеченный департамент из списка департаментов, для которых нужно выполнить репликацию
     *     сейчас
     * </ul>
     *
     * @param event переменная event должна содержать информацию о revisionFrom-revisionTo
     * @param replicationContext переменная replicationContext собирается в процессе репликации между
     * репликаторами и должна хранить информациюю о доп. зависимостях
     */
    public void processResult(ReplicationEvent event, ReplicationContext replicationContext) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("processing event: " + event);
        }

        // The revision is stored before the dependent revisions and before the department is
        // dropped from the replicate-now list, so all three reflect the same successful event.
        if (event.isSuccess()) {
            setLastRevision(event.getSourceTargetPair(), event.getRevisionTo());
            setLastRevisionNumbersForSlaves(event, replicationContext);
            updateDepartmentsToReplicateNow(event);
        }
    }

    /**
     * Убирает департамент источника из списка департаментов, для которых нужно выполнить репликацию сейчас,
     * если целевой узел является чейном.
     *
     * @param successfulEvent успешное событие репликации
     */
    private void updateDepartmentsToReplicateNow(ReplicationEvent successfulEvent) {
        // Only replication into the chain node clears the source department's replicate-now
        // request; replication in the other direction leaves it pending.
        if (successfulEvent.getTarget().isChainNode()) {
            final ReplicationStateSettings stateSettings = RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings();
            stateSettings.removeDepartmentsToReplicateNow(successfulEvent.getSource().getRmsDepartmentStrict());
        }
    }

    public int getLastRevision(SourceTargetPair sourceTargetPair) {
        Integer revision = lastRevisions.get(sourceTargetPair);
        // A pair that was never replicated yields -1, below any stored revision.
        return revision != null ? revision : -1;
    }

    public Map<SourceTargetPair, Integer> getLastRevisions() {
        return Collections.unmodifiableMap(lastRevisions);
    }

    /**
     * Получает неизменяемую мапу последних ревизий репликации dependent-департаментов, если
     * данные есть, и null, если их нет.
     *
     * @param callCenterDepartmentId GUID master-департамента
     * @return неизменяемая мапа или null
     */
    @Nullable
    public Map<Guid, Integer> getDepartmentRevisionMap(Guid callCenterDepartmentId) {
        // Returns null rather than an empty map when the master has no entry, so callers must
        // check for null.
        return lastAdditionalDepsRevisions.containsKey(callCenterDepartmentId)
                ? Collections.unmodifiableMap(lastAdditionalDepsRevisions.get(callCenterDepartmentId))
                : null;
    }

    /**
     * Удаление записи о последней ревизии репликации dependent-департамента из replication state.
     *
     * @param callCenterDepartmentId GUID master-департамента
     * @param dependentDepartmentId GUID dependent-департамента
     */
    public void removeLastRevisionInformationForDepartment(Guid callCenterDepartmentId,
                                                                Guid dependentDepartmentId)
    {
        // The updating/update pair brackets every mutation; a removal of an absent key still goes
        // through it.
        updating();
        Map<Guid, Integer> revs = lastAdditionalDepsRevisions.get(callCenterDepartmentId);
        if (revs != null) {
            revs.remove(dependentDepartmentId);
            // Drops the master's entry once its last dependent is removed, which keeps
            // getDepartmentRevisionMap returning null instead of an empty map.
            if (revs.isEmpty()) {
                lastAdditionalDepsRevisions.remove(callCenterDepartmentId);
            }
        }
        update();
    }

    /**
     * Получает номер ревизии, до которой реплицировали данные для dependent-департамента.
     *
     * @param callCenterDepartmentId GUID master-департамента
     * @param dependentDepartmentId GUID dependent-департамента
     * @return номер ревизии или null
     */
    @Nullable
    public Integer getLastRevisionForSlaveDepartment(Guid callCenterDepartmentId,
                                                     Guid dependentDepartmentId)
    {
        Map<Guid, Integer> additionalDepartmentRevisions = lastAdditionalDepsRevisions.get(callCenterDepartmentId);
        // Null here means either no master entry or no dependent entry; callers cannot tell which.
        Integer revision = null;
        if (additionalDepartmentRevisions != null) {
            revision = additionalDepartmentRevisions.get(dependentDepartmentId);
        }
        // TODO: добавить throw exception цепочки в случае отсутствия master-/dependent-данных в ядре,
        //          когда это возможно (см. ReplicationService)
        //          и определиться с базовой ревизией
        return revision;
    }

    /**
     * Устанавливает номера ревизий, до которых были реплицированы данные для dependent-департаментов.
     *
     * @param event событие репликации
     * @param replicationContext содержит в себе информацию о dependent-данных, если такие имеются
     */
    private void setLastRevisionNumbersForSlaves(ReplicationEvent event,
                                                 ReplicationContext replicationContext)
    {
        ServerNode targetNode = event.getSourceTargetPair().getTarget();
        // Dependent revisions are recorded only when the target is not the chain node, under the
        // target's own department.
        if (targetNode.isChainNode()) {
            return;
        }
        // нет dependent-данных
        if (replicationContext.getAdditionalDepartmentsRevisions() == null) {
            return;
        }
        // TODO: в ядре проверять что при определении ревизии репликации
        //  направления репликуемые данные принадлежат target'у, который мог бы
        //  реплицировать эти данные (хотя бы по GUID департамента?)
        updating();
        Guid callCenterDepartmentId = targetNode.getRmsDepartment().getId();
        // putAll overwrites the revisions of dependents listed in the context and keeps any others
        // already stored for this master.
        lastAdditionalDepsRevisions
                .computeIfAbsent(callCenterDepartmentId, k -> new HashMap<>())
                .putAll(replicationContext.getAdditionalDepartmentsRevisions());
        update();
    }

    /**
     * Устанавливает последнюю завершённую ревизию при репликации dependent-данных для
     * dependent-департамента.
     *
     * @param ccDepId master-департамент
     * @param depId dependent-департамент
     * @param revision последняя ревизия репликации
     */
    public void setLastRevisionForSlaveDepartment(Guid ccDepId, Guid depId, int revision) {
        updating();
        lastAdditionalDepsRevisions
                .computeIfAbsent(ccDepId, k -> new HashMap<>())
                .put(depId, revision);
        update();
    }

    /**
     * Устанавливает revision для source-target.
     *
     * @param sourceTargetPair source/target
     * @param revision устанавливаемая ревизия
     */
    public void setLastRevision(SourceTargetPair sourceTargetPair, int revision) {
        updating();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("put r%s for %s", revision, sourceTargetPair));
        }
        // The new revision is always stored, even when it is lower; a lower value is only logged.
        final Integer previousValue = lastRevisions.put(sourceTargetPair, revision);
        // если кто-нибудь когда-нибудь будет передавать сюда ошибочное значение ревизии, вылезет в логах
        if (previousValue != null && previousValue > revision) {
            LOG.info(String.format("Downgrading replication revision for %s from r%s to r%s", sourceTargetPair, previousValue, revision));
        }
        update();
    }
}
