/*
 * Persisted, cached entity holding one planned amount: a budget id, an optional department and
 * budget article, a date and a sum. The budget id is set only by the full constructor and has no
 * setter, while department and sum can change later. The department accessors fulfil
 * DepartmentableEntity. BudgetPlan.getItems finds items by this budget id, and
 * BudgetPlanItemNaturalKeyBean keys them by budget id, department, article and date.
 */
package resto.back.reports.budget;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Позиция бюджета: плановая сумма по статье бюджета для подразделения на дату (начало периода планирования).
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class BudgetPlanItem extends PersistedEntity implements DepartmentableEntity {
    /** Бюджет, которому принадлежит позиция */
    private Guid budgetPlanId;

    /**
     * Nullable with a null default, so an item may have no department; setDepartment accepts null
     * as well.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    /** Статья бюджета */
    @Updatable
    @DefaultNull
    @Nullable
    private BudgetPlanItemAccount counterAccount;

    /**
     * Part of the natural key, where it is compared by its millisecond value rather than as a Date
     * object.
     */
    @Updatable
    private Date date;

    /**
     * Starts at zero only when the no-argument constructor is used; the full constructor and
     * setSum store the given value as is.
     */
    @Updatable
    private BigDecimal sum = BigDecimal.ZERO;

    @ConstructorWithoutArgs
    protected BudgetPlanItem() {
    }

    public BudgetPlanItem(Guid id, Guid budgetPlanId, @Nullable DepartmentEntity department,
                          @Nullable BudgetPlanItemAccount counterAccount, Date date, BigDecimal sum) {
        super(id);
        this.budgetPlanId = budgetPlanId;
        this.department = department;
        this.counterAccount = counterAccount;
        this.date = date;
        this.sum = sum;
    }

    public Guid getBudgetPlanId() {
        return budgetPlanId;
    }

    @Nullable
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public BudgetPlanItemAccount getCounterAccount() {
        return counterAccount;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }
}
