/*
 * Converts the serialized scheduleType property of Role entities between a model that has
 * STEADY_SALARY and one that does not. Downgrade always rewrites STEADY_SALARY to BYSESSION, so
 * the XML no longer holds the original value. Upgrade recovers it by reading the stored Role with
 * the same id from the database. Both methods return true only when they rewrote the property.
 */
package resto.back.employees.payroll.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.Role;
import resto.replication.conversion.AbstractModelChangeAdapter;
import resto.utils.Exceptions;

class RoleScheduleTypeSteadySalaryType extends AbstractModelChangeAdapter {
    
    /**
     * The Role simple class name is the only class handled, and the same set is used for both
     * directions.
     */
    private final Set<String> classesToConvert = Collections.singleton(Role.class.getSimpleName());
    private final EntityManager entityManager;

    public RoleScheduleTypeSteadySalaryType(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return classesToConvert;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return classesToConvert;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue scheduleTypeValue = entity.tryGetProperty("scheduleType");
        if (scheduleTypeValue != null){
            String scheduleType = scheduleTypeValue.getText();
            // Only BYSESSION can be a value produced by downgrade, so every other value is left as
            // it is.
            if (scheduleType.equals(RoleScheduleType.BYSESSION.name())){
                Guid id = entity.getId();
                // The id is needed to look up the local Role, and an entity without one is treated
                // as an illegal state.
                if (id == null) throw Exceptions.illegalState("% does not have id!", entity);
                final Role attachedRole = entityManager.get(Role.class, id);
                // Example: a Role stored locally as STEADY_SALARY arrives as BYSESSION, is
                // rewritten to STEADY_SALARY, and the method returns true. A Role that is missing
                // locally or stored as BYSESSION stays BYSESSION and the method returns false.
                if (attachedRole != null && attachedRole.getScheduleType() == RoleScheduleType.STEADY_SALARY){
                    scheduleTypeValue.setText(RoleScheduleType.STEADY_SALARY.name());
                    return true;
                }
            }
        }  
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue scheduleTypeValue = entity.tryGetProperty("scheduleType");
        if (scheduleTypeValue != null){
            String scheduleType = scheduleTypeValue.getText();
            // Every STEADY_SALARY value is downgraded unconditionally, without consulting the
            // database.
            if (scheduleType.equals(RoleScheduleType.STEADY_SALARY.name())){
                scheduleTypeValue.setText(RoleScheduleType.BYSESSION.name());
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "RoleScheduleTypeSteadySalaryType";
    }
}
