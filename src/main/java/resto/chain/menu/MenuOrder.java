/*
 * Pairs a MenuOrderType with a department. equals and hashCode both use the two fields, so
 * hash-based collections treat two orders of the same type for the same department as one entry.
 */
package resto.chain.menu;

import com.google.common.base.Objects;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

/**
 * Состав заказа при перемещении.
 */
@DataClass
public class MenuOrder {

    private final MenuOrderType type;

    private final DepartmentEntity department;

    protected MenuOrder() {
        this.type = null;
        this.department = null;
    }

    public MenuOrder(MenuOrderType type, DepartmentEntity department) {
        this.type = type;
        this.department = department;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        MenuOrder that = (MenuOrder) obj;
        // The type is compared by identity, which is enough for enum constants; the department is
        // compared through Objects.equal, which also accepts the nulls left by the no-argument
        // constructor.
        return type == that.type && Objects.equal(department, that.department);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, department);
    }
}
