/*
 * Persists one department's mapping from users to waiter teams as a root cached entity, with the
 * whole map stored as a single XML-serialized column. The department is fixed at construction, and
 * setAssignments replaces the map with a copy between the updating and update calls.
 */
package resto.front.waiterteam;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * <ul>
 * <li> сохраняется для {@link DepartmentEntity RMS-отдела}, создаётcя при первом вызове
 * {@link WaiterTeamDao#getOrCreateAssignmentsInDepartment()}
 * <li> {@link resto.front.waiterteam.WaiterTeamAssignments#assignments
 * назначения} хранятся в XML-сериализуемом формате
 * <li> содержит назначения сотрудников в группы
 * </ul>
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class WaiterTeamAssignments extends PersistedEntity implements Departmentable {
    /**
     * The parameters give the serializer this class and field name; setAssignments is the method
     * that brackets a change with updating and update.
     */
    @Updatable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
          @Parameter(name = "className", value = "WaiterTeamAssignments"),
          @Parameter(name = "fieldName", value = "assignments") })
    @NotNull
    private Map<User, WaiterTeam> assignments;

    @NotNull
    private final DepartmentEntity department;

    // для хибернейта
    protected WaiterTeamAssignments() {
        // Hibernate's no-argument path leaves both fields null until loading fills them, so the
        // non-null annotations hold only after load.
        department = null;
        assignments = null;
    }

    public WaiterTeamAssignments(@NotNull Guid id, @NotNull DepartmentEntity department) {
        super(id);
        this.department = department;
        // A new record starts with no assignments.
        this.assignments = new HashMap<>();
    }

    public WaiterTeamAssignments(@NotNull Guid id, @NotNull DepartmentEntity department, @NotNull Map<User, WaiterTeam> assignments) {
        super(id);
        this.department = department;
        // The given map is stored as is, whereas setAssignments stores a copy.
        this.assignments = assignments;
    }

    @NotNull
    public Map<User, WaiterTeam> getAssignments() {
        return assignments;
    }

    /**
     * Сохраняет копию переданных назначений.
     */
    public void setAssignments(@NotNull Map<User, WaiterTeam> assignments) {
        // updating must run before the field changes and update after it.
        updating();
        this.assignments = new HashMap<>(assignments);
        update();
    }

    @Override
    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public String toStringOverride() {
        // Prints only the map's size; three entries give "{entries' size=3}" after the base text.
        return String.format("%s {entries' size=%d}", super.toStringOverride(), assignments.size());
    }
}
