/*
 * Immutable entry pairing a department id with an optional daily phase shift, the time of day at
 * which that department's replication starts. ReplicationConfig holds a list of these. It changes
 * shifts only through withPhaseShift, which returns a new entry instead of changing this one. A
 * null shift is read as midnight by getPhaseShiftNanos.
 */
package resto.replication;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public class ReplicationConfigDepartmentSpecific {
    
    @NotNull @org.jetbrains.annotations.NotNull
    private final Guid departmentId;
    
    /**
     * Распределение времени начала репликации на каждый день суток между всеми точками.
     * Если фаза сдвига не указана, все точки попадут на начало суток.
     */
    @DefaultNull @Nullable
    private final LocalTime phaseShift;

    @ConstructorWithoutArgs
    protected ReplicationConfigDepartmentSpecific() {
        // Leaves both fields null, so an entry built this way breaks the not-null contract on
        // departmentId.
        departmentId = null;
        phaseShift = null;
    }

    public ReplicationConfigDepartmentSpecific(@org.jetbrains.annotations.NotNull Guid departmentId) {
        this.departmentId = departmentId;
        this.phaseShift = null;
    }

    public ReplicationConfigDepartmentSpecific(@org.jetbrains.annotations.NotNull Guid departmentId,
                                               @Nullable LocalTime phaseShift) {
        this.departmentId = departmentId;
        this.phaseShift = phaseShift;
    }

    /**
     * Returns a new entry for the same department. This entry is unchanged because its fields are
     * final.
     */
    public ReplicationConfigDepartmentSpecific withPhaseShift(@Nullable LocalTime newPhaseShift) {
        return new ReplicationConfigDepartmentSpecific(departmentId, newPhaseShift);
    }

    /**
     * Обертка для получения значения проверка на null, сразу в наносекундах
     */
    public static long getPhaseShiftNanos(@Nullable ReplicationConfigDepartmentSpecific departmentSpecific) {
        // Returns zero for a null entry and for a null shift alike, which matches the midnight
        // that refreshDepartmentSpecific assigns. For example, a shift of 00:10 gives
        // 600000000000.
        return Optional.ofNullable(departmentSpecific)
            .map(ReplicationConfigDepartmentSpecific::getPhaseShift)
            .map(LocalTime::toNanoOfDay)
            .orElse(0L);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    @Nullable
    public LocalTime getPhaseShift() {
        return phaseShift;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationConfigDepartmentSpecific that = (ReplicationConfigDepartmentSpecific) o;
        // Both fields take part, so two entries for the same department with different shifts are
        // not equal.
        return Objects.equals(departmentId, that.departmentId) &&
            Objects.equals(phaseShift, that.phaseShift);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departmentId, phaseShift);
    }

    @Override
    public String toString() {
        return String.format("%s{phaseShift=%s}", departmentId, phaseShift);
    }
}
