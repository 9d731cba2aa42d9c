/*
 * Gives the inherited department filter the departments of a DepartmentableEntity, which holds a
 * single department reference.
 */
package resto.replication.processor;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.utils.collect.CollectionsUtil;

public class DepartmentableProcessor extends AbstractDepartmentableFilter<DepartmentableEntity> {

    public DepartmentableProcessor() {
        super(DepartmentableEntity.class);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(DepartmentableEntity o) {
        // The one department is wrapped into a collection by CollectionsUtil.singletonOrEmptySet
        // before the filter uses it.
        return CollectionsUtil.singletonOrEmptySet(o.getDepartment());
    }

}
