package resto.chain.corporation;

import java.util.Collection;
import java.util.Collections;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;

/**
 * Кэшируемая сущность, принадлежащая одному подразделению; поле подразделения объявляет наследник.
 */
@MappedSuperclass
@AccessType("field")
public abstract class SimpleDepartmentableEntity extends CachedEntity implements DepartmentableEntity {

    protected SimpleDepartmentableEntity() {
    }

    protected SimpleDepartmentableEntity(@NotNull Guid id) {
        super(id);
    }

    /**
     * @return подразделение сущности одним элементом; пусто, если подразделение не задано
     */
    @NotNull
    public Collection<DepartmentEntity> getDepartments() {
        // Read once, so the null check and the returned element use the same value.
        final DepartmentEntity department = getDepartment();
        // Both results are immutable collections; callers must not add to them.
        return department == null ? Collections.emptySet() : Collections.singleton(department);
    }
}
