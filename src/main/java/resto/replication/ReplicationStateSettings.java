package resto.replication;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.back.employees.OperationInfoCommented;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;

/**
 * Persisted switches for replication: whether schedules may run, and which departments must be
 * replicated immediately, with the operation that requested it.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ReplicationStateSettings extends PersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Разрешены ли расписания репликации.
     */
    @DefaultBool(true)
    private boolean allowSchedules = true;

    /**
     * Insertion-ordered, keyed by department GUID; each value records the operation that first
     * requested the department.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, OperationInfoCommented> departmentsToReplicateNow = new LinkedHashMap<>();

    protected ReplicationStateSettings() { }

    public ReplicationStateSettings(Guid id) {
        super(id);
    }

    /**
     * @return true if replication schedules are allowed to go
     */
    public boolean isAllowSchedules() {
        return allowSchedules;
    }

    public void setAllowSchedules(boolean allowSchedules) {
        updating();
        this.allowSchedules = allowSchedules;
        update();
    }

    /**
     * Возвращает GUID'ы департаментов, для которых нужно выполнить репликацию сейчас,
     * вместе с информацией об операции.
     *
     * @return неизменяемая мапа GUID'ов департаментов.
     */
    @org.jetbrains.annotations.NotNull
    public Map<Guid, OperationInfoCommented> getDepartmentsToReplicateNow() {
        return Collections.unmodifiableMap(departmentsToReplicateNow);
    }

    /**
     * Проверяет, есть ли среди департаментов, для которых нужно выполнить репликацию сейчас,
     * переданный департамент.
     *
     * @param department департамент, который нужно проверить на включение.
     * @return true, если департамент находится в списке, false в противном случае.
     */
    public boolean containsDepartmentToReplicateNow(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        return departmentsToReplicateNow.containsKey(department.getId());
    }

    /**
     * Добавляет департаменты в список, для которых нужно выполнить репликацию сейчас.
     * Уже присутствующие департаменты не перезаписываются.
     *
     * @param departments - коллекция департаментов для добавления
     * @param info - информация об операции с комментарием
     */
    public void addDepartmentsToReplicateNow(
            @org.jetbrains.annotations.NotNull Collection<DepartmentEntity> departments,
            @org.jetbrains.annotations.NotNull OperationInfoCommented info) {
        Collection<Guid> ids = EntityUtil.getEntitiesIds(departments);

        // Skips the persistence round trip when every id is already present; putIfAbsent keeps the
        // first request's info for existing ids.
        if (!departmentsToReplicateNow.keySet().containsAll(ids)) {
            updating();
            ids.forEach(id -> departmentsToReplicateNow.putIfAbsent(id, info));
            update();
        }
    }

    /**
     * Удаляет департаменты из списка, для которых нужно выполнить репликацию сейчас.
     * Если в списке есть не все переданные департаменты, список не меняется.
     *
     * @param departments - коллекция департаментов для удаления
     */
    public void removeDepartmentsToReplicateNow(
            @org.jetbrains.annotations.NotNull Collection<DepartmentEntity> departments) {
        Collection<Guid> ids = EntityUtil.getEntitiesIds(departments);

        // All-or-nothing: if even one id is absent, none of the ids are removed. An empty
        // collection passes containsAll and still goes through updating/update.
        if (departmentsToReplicateNow.keySet().containsAll(ids)) {
            updating();
            departmentsToReplicateNow.keySet().removeAll(ids);
            update();
        }
    }

    /**
     * Удаляет департамент из списка, для которых нужно выполнить репликацию сейчас.
     * Если такого департамента в списке нет, список не меняется.
     *
     * @param department - департамент, для удаления
     */
    public void removeDepartmentsToReplicateNow(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Absent departments cause no update call at all.
        if (departmentsToReplicateNow.containsKey(department.getId())) {
            updating();
            departmentsToReplicateNow.remove(department.getId());
            update();
        }
    }
}
