/*
 * Enumerates five kinds of entity, each tied to the class that represents it. Code holding a
 * constant gets the matching entity class through getEntityClass.
 */
package resto.franchise;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CentralOffice;
import resto.chain.corporation.CentralStore;
import resto.chain.corporation.Department;
import resto.chain.corporation.Manufacture;
import resto.db.DataClassEntityField;

@DataClassEntityField
public enum FranchiseOuterEntityType {
    STORE(Store.class),
    DEPARTMENT(Department.class),
    CENTRAL_OFFICE(CentralOffice.class),
    CENTRAL_STORE(CentralStore.class),
    MANUFACTURE(Manufacture.class);

    /**
     * Declared with the raw Class type, so callers cast the result themselves.
     */
    @NotNull
    private final Class entityClass;

    FranchiseOuterEntityType(@NotNull Class entityClass) {
        this.entityClass = entityClass;
    }

    @NotNull
    public Class getEntityClass() {
        return entityClass;
    }
}
