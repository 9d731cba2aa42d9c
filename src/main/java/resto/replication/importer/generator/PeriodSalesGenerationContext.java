/*
 * Carries the settings for one run of synthetic sales generation (the department, orders per day
 * and dishes per order) and gathers its results. The generator reads the counts on every day and
 * order it builds.
 */
package resto.replication.importer.generator;

import com.google.common.collect.Lists;

import java.util.List;

import resto.chain.corporation.DepartmentEntity;
import resto.salesdata.CafeSessionSalesData;

public class PeriodSalesGenerationContext {
    private DepartmentEntity department;
    private int salesPerDay;
    private int dishesPerCheque;
    /**
     * Starts empty and is returned by the getter itself, so callers add to this list directly.
     */
    private List<CafeSessionSalesData> generatedSalesData = Lists.newArrayList();

    public PeriodSalesGenerationContext(DepartmentEntity department, int salesPerDay, int dishesPerCheque) {
        this.department = department;
        this.salesPerDay = salesPerDay;
        this.dishesPerCheque = dishesPerCheque;
    }

    public int getSalesPerDay() {
        return salesPerDay;
    }

    public void setSalesPerDay(int salesPerDay) {
        this.salesPerDay = salesPerDay;
    }

    public int getDishesPerCheque() {
        return dishesPerCheque;
    }

    public void setDishesPerCheque(int dishesPerCheque) {
        this.dishesPerCheque = dishesPerCheque;
    }

    public List<CafeSessionSalesData> getGeneratedSalesData() {
        return generatedSalesData;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

}
