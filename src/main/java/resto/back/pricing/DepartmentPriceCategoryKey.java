/*
 * An immutable key made of a department and an optional client price category. Keys are compared
 * by value on both parts, so they can be used in hash maps.
 */
package resto.back.pricing;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Ключ цены: подразделение и ценовая категория клиентов (null — цена по умолчанию).
 */
@DataClass
public class DepartmentPriceCategoryKey {

    @NotNull
    private final DepartmentEntity department;

    @Nullable
    private final ClientPriceCategory priceCategory;

    /**
     * Sets both fields to null, so a key built this way has a null department despite its
     * annotation.
     */
    @ConstructorWithoutArgs
    protected DepartmentPriceCategoryKey() {
        department = null;
        priceCategory = null;
    }

    public DepartmentPriceCategoryKey(@NotNull DepartmentEntity department, @Nullable ClientPriceCategory priceCategory) {
        this.department = department;
        this.priceCategory = priceCategory;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DepartmentPriceCategoryKey that = (DepartmentPriceCategoryKey) o;
        // Objects.equals lets a null price category match only another null one. The null-category
        // key for a department therefore differs from every category key of that same department.
        return Objects.equals(department, that.department) && Objects.equals(priceCategory, that.priceCategory);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys always produce equal hash
        // codes.
        return Objects.hash(department, priceCategory);
    }

    @Override
    public String toString() {
        return "DepartmentPriceCategoryKey{" + department + ", " + priceCategory + "}";
    }
}
