/*
 * Persisted, root-cached entity for a team of waiters, tied to one department. The name can be
 * updated, while the department is fixed when the entity is constructed. toString returns the
 * name.
 */
package resto.front.waiterteam;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Бригада официантов подразделения.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class WaiterTeam extends PersistedEntity implements Departmentable {

    @Updatable
    @NotNull
    private String name;

    @NotNull
    private final DepartmentEntity department;

    @ConstructorWithoutArgs
    protected WaiterTeam() {
        department = null;
    }

    public WaiterTeam(@NotNull Guid id, @NotNull String name, @NotNull DepartmentEntity department) {
        super(id);
        this.name = name;
        this.department = department;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public String toString() {
        return name;
    }
}
