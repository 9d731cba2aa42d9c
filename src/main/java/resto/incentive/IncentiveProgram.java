/*
 * Holds one persisted incentive program and compares two versions of it to decide what kind of
 * recalculation an edit needs. Every setter wraps its assignment between updating() and update(),
 * and most setters copy incoming collections or dates so later changes made by the caller do not
 * reach the stored state. The revenue window is derived from compensationType and
 * revenueCalculationType in getRevenuePeriod, which also feeds the month-rounded availability
 * window and both comparisons. isCalculationAlgorithmEqual walks the fields in a fixed order and
 * returns the first ProgramDelta it finds. isRevenueAlgorithmEqual checks only the fields that
 * shape revenue collection, and both return EQUAL when nothing relevant differs.
 */
package resto.incentive;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.employees.dao.UsersDao;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.front.User;
import resto.front.order.discount.DiscountPeriod;
import resto.front.payment.PaymentType;
import resto.incentive.calculator.CalculatorTemplate;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IncentiveProgram extends LocalizableNamePersistedEntity implements Validatable {
    /**
     * Used only to log, at debug level, that the availability end date changed during
     * isCalculationAlgorithmEqual.
     */
    private static final Logger LOG = Logger.getLogger(IncentiveProgram.class);

    /**
     * Free text; neither comparison method looks at it, so editing it never produces a
     * ProgramDelta.
     */
    @Updatable
    private String comment;
    /**
     * The first thing isCalculationAlgorithmEqual checks, so switching it on or off is reported as
     * ACTIVE before any other difference.
     */
    @Updatable
    private boolean active = false;
    /**
     * Not examined by either comparison method, so toggling it alone yields EQUAL.
     */
    @Updatable
    @DefaultBool(false)
    private boolean informational = false;
    /**
     * Both comparisons look at its search type first and then, unless the type is ALL_MENU, at its
     * element list.
     */
    @Updatable
    @NotNull
    private SearchInfo searchInfo;
    // если null, то сотрудники определяются по selectedRoles, если они заданы, иначе никто
    @Updatable
    @Nullable
    private Set<User> employees;
    // роли, по которым отбираются сотрудники, если employees не задан
    @Updatable
    @Nullable
    private Set<Role> selectedRoles;

    /**
     * Keeps the time of day as given; the period methods cut it to midnight before comparing or
     * building intervals.
     */
    @Updatable
    @NotNull
    private Date availableFrom;
    /**
     * Null means the program has no end, and the availability intervals then get a null upper
     * bound.
     */
    @Updatable
    @Nullable
    private Date availableTo;

    /**
     * Chooses which extra filters are compared: cooking places for COOKING_PLACE_TYPE_REVENUE,
     * restaurant sections for PERSONAL_REVENUE.
     */
    @Updatable
    @NotNull
    private IncentiveType incentiveType;
    /**
     * Compared only when incentiveType is COOKING_PLACE_TYPE_REVENUE; null and a set of any size
     * count as different values.
     */
    @Updatable
    private Set<CookingPlaceType> cookingPlaces;
    /**
     * Compared only when incentiveType is PERSONAL_REVENUE, with the same null handling as
     * cookingPlaces.
     */
    @Updatable
    private Set<RestaurantSection> restaurantSections;
    /**
     * Compared for every incentive type; a null value and an empty set are treated as different.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<Conception> conceptions;

    @Updatable
    @NotNull
    private CalculationType calculationType;

    /**
     * Selects the branch of the compensation switch in isCalculationAlgorithmEqual and gates every
     * revenue helper, which act only for REVENUE_LEVEL.
     */
    @Updatable
    @NotNull
    private CompensationType compensationType;

    /**
     * Compared numerically with compareTo, and only when compensationType is FIXED_PAYMENT.
     */
    @Updatable
    private BigDecimal fixedCompensationValue;

    /**
     * Decides the shape of the revenue window in getRevenuePeriod; when compensationType is
     * REVENUE_LEVEL and this is null, the switch over it throws NullPointerException.
     */
    @Updatable
    private RevenueCalculationType revenueCalculationType;

    /**
     * Compared only when revenueCalculationType is MONTH.
     */
    @Updatable
    private RevenueKpiType revenueKpiType;

    /**
     * Compared only for COOKING_PLACE_TYPE_REVENUE programs, together with cookingPlaces.
     */
    @Updatable
    @Nullable
    private DistributionType distributionType;

    /**
     * Read through isRevenuePayOnce, which also forces pay-once behaviour for monthly revenue.
     */
    @Updatable
    private boolean revenuePayOnce = false;
    /**
     * Required when revenueCalculationType is PERIOD; setRevenueStartDate stores it at midnight.
     */
    @Updatable
    @Nullable
    private Date revenueStartDate;
    /**
     * Required for PERIOD as well; getRevenuePeriod stretches it to the end of that day.
     */
    @Updatable
    @Nullable
    private Date revenueEndDate;
    /**
     * Copied on every set; compared with Map.equals in isCalculationAlgorithmEqual for
     * REVENUE_LEVEL programs.
     */
    @Updatable
    @org.hibernate.validator.NotNull
    @NotNull
    private Map<BigDecimal, BigDecimal> revenueCompensationMap = Maps.newHashMap();
    /**
     * Not part of either comparison, so renaming levels never triggers a recalculation delta.
     */
    @Updatable
    @org.hibernate.validator.NotNull
    @NotNull
    private Map<BigDecimal, String> revenueLevelNames = Maps.newHashMap();
    /**
     * Compared only for PERIOD revenue programs that are not paid once.
     */
    @Updatable
    private boolean revenueAmountTypeFrom = false;

    /**
     * Counts only while compensationType is QUANTITY; see isQuantityPayOnce.
     */
    @Updatable
    private boolean quantityPayOnce = false;
    /**
     * Keys are untyped objects; copied on every set and compared with Map.equals for QUANTITY
     * programs.
     */
    @Updatable
    @org.hibernate.validator.NotNull
    @NotNull
    private Map<Object, AmountPercent> quantityCompensationMap = Maps.newHashMap();

    /**
     * Checked first in isRevenueAlgorithmEqual and fourth in isCalculationAlgorithmEqual.
     */
    @Updatable
    @org.hibernate.validator.NotNull
    private Set<Department> departments = new HashSet<Department>();
    /**
     * Null turns payment-type filtering off; any non-null set, even an empty one, turns it on.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<PaymentType> paymentTypes = null;
    /**
     * Not used by either comparison or by any other logic in this class; it is only stored and
     * returned.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private IncentiveProgram mainProgram;
    /**
     * Compared only when timeConstraintPeriod is set on this program and on the other one.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private TimeConstraintType timeConstraintType;

    /**
     * Its presence decides whether a time constraint applies at all; null on one side and non-null
     * on the other is reported as TIME_CONSTRAINT.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DiscountPeriod timeConstraintPeriod;

    /**
     * Guava predicates for filtering program collections: the first keeps revenue-level programs
     * whose revenue must be stored, as decided by needStoreRevenue, and the second keeps active
     * programs.
     */
    public static final Predicate<IncentiveProgram> PREDICATE_NEED_STORE_REVENUE = program -> program.isRevenueBased() && program.needStoreRevenue();
    public static final Predicate<IncentiveProgram> PREDICATE_ACTIVE = program -> program.isActive();

    @ConstructorWithoutArgs
    public IncentiveProgram() {
        this.searchInfo = null;
        this.availableFrom = null;
        this.incentiveType = null;
        this.calculationType = null;
        this.compensationType = null;
    }

    /**
     * searchInfo is rebuilt from its type and elements, and the availability dates are copied.
     * employees, cookingPlaces, restaurantSections and departments are kept by reference, so later
     * changes to those caller sets show through. Revenue dates, both maps and payment types go
     * through their setters, which cut the dates to midnight and copy the collections; a null map
     * there throws IllegalArgumentException. selectedRoles, conceptions, distributionType,
     * revenueKpiType, the time constraint and mainProgram keep their defaults.
     */
    public IncentiveProgram(String name,
                            String comment,
                            boolean active,
                            @Nullable Set<User> employees,
                            @NotNull SearchInfo searchInfo,
                            @NotNull Date availableFrom,
                            @Nullable Date availableTo,
                            @NotNull IncentiveType incentiveType,
                            Set<CookingPlaceType> cookingPlaces,
                            Set<RestaurantSection> restaurantSections,
                            @NotNull CalculationType calculationType,
                            @NotNull CompensationType compensationType,
                            BigDecimal fixedCompensationValue,
                            boolean revenuePayOnce,
                            Date revenueStartDate,
                            Date revenueEndDate,
                            @NotNull Map<BigDecimal, BigDecimal> revenueCompensationMap,
                            boolean quantityPayOnce,
                            @NotNull Map<Object, AmountPercent> quantityCompensationMap,
                            @NotNull Set<Department> departments,
                            RevenueCalculationType revenueCalculationType,
                            @Nullable Set<PaymentType> paymentTypes) {
        super(name);
        this.comment = comment;
        this.active = active;
        this.employees = employees;
        this.searchInfo = new SearchInfo(searchInfo.getSearchType(), searchInfo.getElements());
        this.availableFrom = DateUtils.copyDateNotNull(availableFrom);
        this.availableTo = DateUtils.copyDate(availableTo);
        this.incentiveType = incentiveType;
        this.cookingPlaces = cookingPlaces;
        this.restaurantSections = restaurantSections;
        this.calculationType = calculationType;
        this.compensationType = compensationType;
        this.fixedCompensationValue = fixedCompensationValue;

        this.revenuePayOnce = revenuePayOnce;
        this.setRevenueStartDate(revenueStartDate);
        this.setRevenueEndDate(revenueEndDate);
        this.setRevenueCompensationMap(revenueCompensationMap);

        this.quantityPayOnce = quantityPayOnce;
        this.setQuantityCompensationMap(quantityCompensationMap);

        this.departments = departments;
        this.revenueCalculationType = revenueCalculationType;
        this.setPaymentTypes(paymentTypes);
    }

    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Builds a fresh HashSet on every call; the lambda is an identity cast that only widens
        // Department to DepartmentEntity, so changing the returned set leaves the program
        // untouched.
        Set<DepartmentEntity> result = new HashSet<DepartmentEntity>(Collections2.transform(departments, (Function<Department, DepartmentEntity>) department -> department));

        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getDepartments must not return null");
        } else {
            return result;
        }
    }

    /**
     * Each entry must really be a Department, otherwise the cast throws ClassCastException before
     * anything is stored; a null argument throws NullPointerException in the loop. The stored set
     * is unmodifiable, so every later change has to go through this setter again.
     */
    public void setDepartments(Set<DepartmentEntity> departments) {
        this.updating();
        Set<Department> newDepartments = new HashSet<Department>();
        for (DepartmentEntity entity : departments) {
            newDepartments.add((Department) entity);
        }
        this.departments = Collections.unmodifiableSet(newDepartments);
        this.update();
    }

    public void setRevenueCalculationType(RevenueCalculationType revenueCalculationType) {
        this.updating();
        this.revenueCalculationType = revenueCalculationType;
        this.update();
    }

    public RevenueCalculationType getRevenueCalculationType() {
        return revenueCalculationType;
    }

    /**
     * True only for revenue-level programs counted per calendar month;
     * getAvailabilityPeriodRoundMonth uses it to decide whether to widen the availability window
     * to whole months.
     */
    public boolean isRevenueMonthly() {
        return isRevenueBased() && (revenueCalculationType == RevenueCalculationType.MONTH);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Способ расчета
     */
    @NotNull
    public CalculationType getCalculationType() {
        CalculationType result = this.calculationType;

        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getCalculationType must not return null");
        } else {
            return result;
        }
    }

    public BigDecimal getFixedCompensationValue() {
        return fixedCompensationValue;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Сотрудники, котрые могут получать вознаграждения
     */
    @Nullable
    public Set<User> getEmployees() {
        // Returns a read-only view, and keeps null as null, so callers can tell "no explicit list"
        // apart from an explicit empty list.
        return employees != null ? Collections.unmodifiableSet(employees) : null;
    }

    /**
     * Сотрудники, котрые могут получать вознаграждения
     */
    @NotNull
    public Set<User> getEmployeesNotNull() {

        // An explicit employee set wins even when it is empty, so a non-null empty set means
        // nobody and selectedRoles are then ignored.
        if (employees != null) {
            Set result = Collections.unmodifiableSet(employees);
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getEmployeesNotNull must not return null");
            } else {
                return result;
            }
        }

        // Without an explicit set, users are fetched through UsersDao for any of the selected
        // roles, skipping deleted ones. For example, employees null and roles holding a single
        // role gives every not-deleted user with that role. Null or empty roles give an empty set.
        // The lookup runs again on every call.
        Set<Role> roles = getSelectedRoles();
        Set result = roles != null && !roles.isEmpty()
                ? RestoServiceLocator.get(UsersDao.class).getNotDeletedUsersByAnyRole(roles)
                : Collections.emptySet();

        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getEmployeesNotNull must not return null");
        } else {
            return result;
        }
    }

    /**
     * Дата с которой вознаграждение доступно для выбора
     */
    @NotNull
    public Date getAvailableFrom() {
        // Returns a copy, so callers cannot change the stored date; the time of day is kept.
        Date result = DateUtils.copyDateNotNull(availableFrom);
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getAvailableFrom must not return null");
        } else {
            return result;
        }
    }

    /**
     * Дата до которой вознаграждение доступно для выбора
     */
    @Nullable
    public Date getAvailableTo() {
        return DateUtils.copyDate(availableTo);
    }

    /**
     * Дата с которой вознаграждение доступно для выбора
     */
    @NotNull
    public Date getAvailableFromDate() {
        // Drops the time of day: the LocalDate keeps only the calendar day in the default time
        // zone and toDate gives its midnight, so a stored 14:30 becomes 00:00 of the same day.
        Date result = new LocalDate(Objects.requireNonNull(availableFrom)).toDate();
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getAvailableFromDate must not return null");
        }

        return result;
    }

    /**
     * Дата до которой вознаграждение доступно для выбора
     */
    @Nullable
    public Date getAvailableToDate() {
        // Same truncation as getAvailableFromDate; null stays null and means an open end.
        return availableTo != null ? new LocalDate(availableTo).toDate() : null;
    }

    @NotNull
    public IncentiveType getIncentiveType() {
        IncentiveType result = this.incentiveType;
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getIncentiveType must not return null");
        }

        return result;
    }

    @NotNull
    public CompensationType getCompensationType() {
        CompensationType result = this.compensationType;
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getCompensationType must not return null");
        }

        return result;
    }

    @Nullable
    public Date getRevenueStartDate() {
        return DateUtils.copyDate(revenueStartDate);
    }

    /**
     * Values set through setRevenueEndDate are already at midnight; getRevenuePeriod extends them
     * to the end of the day.
     */
    @Nullable
    public Date getRevenueEndDate() {
        return revenueEndDate;
    }

    @NotNull
    public Map<BigDecimal, BigDecimal> getRevenueCompensationMap() {
        // Read-only view over the copy made by setRevenueCompensationMap.
        Map<BigDecimal, BigDecimal> result = Collections.unmodifiableMap(revenueCompensationMap);
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getRevenueCompensationMap must not return null");
        }

        return result;
    }

    public boolean isQuantityPayOnce() {
        // The stored flag counts only while compensationType is QUANTITY; for any other type this
        // returns false whatever quantityPayOnce holds, so both comparisons see the effective
        // value.
        return compensationType == CompensationType.QUANTITY && quantityPayOnce;
    }

    public boolean isCookingPlaceUniformDistribution() {
        // True only for COOKING_PLACE_TYPE_REVENUE programs whose distribution type is UNIFORM; a
        // null distribution type gives false.
        return isCookingPlace() && distributionType == DistributionType.UNIFORM;
    }

    private boolean isCookingPlace() {
        return incentiveType == IncentiveType.COOKING_PLACE_TYPE_REVENUE;
    }

    @NotNull
    public Map<Object, AmountPercent> getQuantityCompensationMap() {
        // Read-only view over the copy made by setQuantityCompensationMap.
        Map<Object, AmountPercent> result = Collections.unmodifiableMap(this.quantityCompensationMap);
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getQuantityCompensationMap must not return null");
        }

        return result;
    }

    public void setComment(String comment) {
        this.updating();
        this.comment = comment;
        this.update();
    }

    public void setActive(boolean bonusActive) {
        this.updating();
        this.active = bonusActive;
        this.update();
    }

    public void setEmployees(@Nullable Set<User> employees) {
        this.updating();
        // Copies the set so that later changes by the caller do not leak in; null is kept because
        // getEmployeesNotNull reads it as "fall back to selectedRoles".
        this.employees = employees != null ? new HashSet<User>(employees) : null;
        this.update();
    }

    public void setAvailableFrom(@NotNull Date availableFrom) {
        // The null check runs before updating(), so a rejected call never starts an update; the
        // other @NotNull setters follow the same order.
        if (availableFrom == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "availableFrom", "resto/incentive/IncentiveProgram", "setAvailableFrom"));
        } else {
            this.updating();
            this.availableFrom = DateUtils.copyDateNotNull(availableFrom);
            this.update();
        }
    }

    /**
     * Null means an open-ended program; the date is copied so the caller's Date object can change
     * freely.
     */
    public void setAvailableTo(@Nullable Date availableTo) {
        this.updating();
        this.availableTo = DateUtils.copyDate(availableTo);
        this.update();
    }

    public void setIncentiveType(@NotNull IncentiveType incentiveType) {
        if (incentiveType == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "incentiveType", "resto/incentive/IncentiveProgram", "setIncentiveType"));
        } else {
            this.updating();
            this.incentiveType = incentiveType;
            this.update();
        }
    }

    /**
     * Типы мест приготовления для расчета показателей
     */
    @Nullable
    public Set<CookingPlaceType> getCookingPlaces() {
        return cookingPlaces != null ? Collections.unmodifiableSet(cookingPlaces) : null;
    }

    public void setCookingPlaces(@Nullable Set<CookingPlaceType> cookingPlaces) {
        this.updating();
        // Copied on set; in isCalculationAlgorithmEqual a null value and any set, even an empty
        // one, count as different.
        this.cookingPlaces = cookingPlaces != null ? new HashSet<CookingPlaceType>(cookingPlaces) : null;
        this.update();
    }

    /**
     * Зоны ресторана для расчета показателей
     */
    @Nullable
    public Set<RestaurantSection> getRestaurantSections() {
        return restaurantSections != null ? Collections.unmodifiableSet(restaurantSections) : null;
    }

    /**
     * Концепции ресторана для расчета показателей
     */
    @Nullable
    public Set<Conception> getConceptions() {
        return conceptions != null ? Collections.unmodifiableSet(conceptions) : null;
    }

    /**
     * Зоны ресторана для расчета показателей
     */
    public void setRestaurantSections(@Nullable Set<RestaurantSection> restaurantSections) {
        this.updating();
        // Copied on set; compared only for PERSONAL_REVENUE programs.
        this.restaurantSections = restaurantSections != null ? new HashSet<RestaurantSection>(restaurantSections) : null;
        this.update();
    }

    public void setCompensationType(@NotNull CompensationType compensationType) {
        if (compensationType == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "compensationType", "resto/incentive/IncentiveProgram", "setCompensationType"));
        } else {
            this.updating();
            this.compensationType = compensationType;
            this.update();
        }
    }

    public void setFixedCompensationValue(BigDecimal fixedCompensationValue) {
        this.updating();
        this.fixedCompensationValue = fixedCompensationValue;
        this.update();
    }

    public void setRevenuePayOnce(boolean revenuePayOnce) {
        this.updating();
        this.revenuePayOnce = revenuePayOnce;
        this.update();
    }

    public void setRevenueStartDate(@Nullable Date revenueStartDate) {
        this.updating();
        // Stored at midnight of the given day in the default zone, so 18:45 on some day becomes
        // 00:00 of that day; null clears the value.
        this.revenueStartDate = revenueStartDate != null ? new LocalDate(revenueStartDate).toDate() : null;
        this.update();
    }

    public void setRevenueEndDate(@Nullable Date revenueEndDate) {
        this.updating();
        // Truncated to midnight like the start date; getRevenuePeriod later stretches it to the
        // end of that same day.
        this.revenueEndDate = revenueEndDate != null ? new LocalDate(revenueEndDate).toDate() : null;
        this.update();
    }

    public void setRevenueCompensationMap(@NotNull Map<BigDecimal, BigDecimal> revenueCompensationMap) {
        if (revenueCompensationMap == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "revenueCompensationMap", "resto/incentive/IncentiveProgram", "setRevenueCompensationMap"));
        } else {
            this.updating();
            // Shallow copy into a new HashMap, so the caller's map can change later without
            // effect; the key and value objects themselves are shared.
            this.revenueCompensationMap = new HashMap(revenueCompensationMap);
            this.update();
        }
    }

    public void setQuantityPayOnce(boolean quantityPayOnce) {
        this.updating();
        this.quantityPayOnce = quantityPayOnce;
        this.update();
    }

    public void setQuantityCompensationMap(@NotNull Map<Object, AmountPercent> quantityCompensationMap) {
        if (quantityCompensationMap == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "quantityCompensationMap", "resto/incentive/IncentiveProgram", "setQuantityCompensationMap"));
        } else {
            this.updating();
            // Shallow copy, for the same reason as setRevenueCompensationMap.
            this.quantityCompensationMap = new HashMap(quantityCompensationMap);
            this.update();
        }
    }

    public void setCalculationType(@NotNull CalculationType calculationType) {
        if (calculationType == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "calculationType", "resto/incentive/IncentiveProgram", "setCalculationType"));
        } else {
            this.updating();
            // The new value is compared as CALCULATION_TYPE in isCalculationAlgorithmEqual but
            // does not affect isRevenueAlgorithmEqual.
            this.calculationType = calculationType;
            this.update();
        }
    }

    /**
     * Сотрудники, котрые могут получать вознаграждения
     * по конкретным ролям
     */
    @Nullable
    public Set<Role> getSelectedRoles() {
        return selectedRoles != null ? Collections.unmodifiableSet(selectedRoles) : null;
    }

    public void setSelectedRoles(@Nullable Set<Role> selectedRoles) {
        this.updating();
        // Copied on set; these roles are used only when employees is null.
        this.selectedRoles = selectedRoles != null ? new HashSet<Role>(selectedRoles) : null;
        this.update();
    }

    /**
     * Способ отбора блюд/меню
     */
    @NotNull
    public SearchInfo getSearchInfo() {

        SearchInfo result = this.searchInfo;
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getSearchInfo must not return null");
        }

        return result;
    }

    public void setSearchInfo(@NotNull SearchInfo searchInfo) {
        if (searchInfo == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "searchInfo", "resto/incentive/IncentiveProgram", "setSearchInfo"));
        } else {
            this.updating();
            // Rebuilt from the incoming type and elements, so this program never shares the
            // caller's SearchInfo object.
            this.searchInfo = new SearchInfo(searchInfo.getSearchType(), searchInfo.getElements());
            this.update();
        }
    }

    @Nullable
    public DistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(@Nullable DistributionType distributionType) {
        this.updating();
        // Null is allowed; it only matters for cooking-place programs.
        this.distributionType = distributionType;
        this.update();
    }

    @Nullable
    public Set<PaymentType> getPaymentTypes() {
        return paymentTypes != null ? Collections.unmodifiableSet(paymentTypes) : null;
    }

    public void setPaymentTypes(@Nullable Set<PaymentType> paymentTypes) {
        this.updating();
        // Copied on set. Null switches filtering off, while an empty set keeps
        // isFilteringByPaymentTypes true with no type listed.
        this.paymentTypes = paymentTypes != null ? new HashSet<PaymentType>(paymentTypes) : null;
        this.update();
    }

    public boolean isFilteringByPaymentTypes() {
        return paymentTypes != null;
    }

    public boolean isAllMenu() {
        // When this is true, both comparisons skip the element lists and compare only the search
        // type.
        return searchInfo.getSearchType() == SearchType.ALL_MENU;
    }

    public boolean isRevenuePayOnce() {
        // && binds tighter than ||, so this is true when the program is REVENUE_LEVEL with the
        // pay-once flag set, or whenever revenueCalculationType is MONTH. For example, a MONTH
        // program with revenuePayOnce false still returns true.
        return compensationType == CompensationType.REVENUE_LEVEL && revenuePayOnce || revenueCalculationType == RevenueCalculationType.MONTH;
    }

    /**
     * Является актульная программа информационной
     */
    public boolean isInformational() {
        return informational;
    }

    public void setInformational(boolean informational) {
        this.updating();
        this.informational = informational;
        this.update();
    }

    @NotNull
    public Map<BigDecimal, String> getRevenueLevelNames() {
        // Returns the stored map itself rather than a view, so changes made through the result
        // reach the program.
        Map result = this.revenueLevelNames;
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.getRevenueLevelNames must not return null");
        }

        return result;
    }

    public void setRevenueLevelNames(@NotNull Map<BigDecimal, String> revenueLevelNames) {
        if (revenueLevelNames == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "revenueLevelNames", "resto/incentive/IncentiveProgram", "setRevenueLevelNames"));
        } else {
            this.updating();
            // Stored as given without a copy, so the caller and the program share the same map.
            this.revenueLevelNames = revenueLevelNames;
            this.update();
        }
    }

    public boolean isRevenueAmountTypeFrom() {
        return revenueAmountTypeFrom;
    }

    public void setRevenueAmountTypeFrom(boolean revenueAmountTypeFrom) {
        this.updating();
        this.revenueAmountTypeFrom = revenueAmountTypeFrom;
        this.update();
    }

    /**
     * Ссылка на "основную" бизнес-программу.
     */
    @Nullable
    public IncentiveProgram getMainProgram() {
        return mainProgram;
    }

    public void setMainProgram(@Nullable IncentiveProgram mainProgram) {
        this.updating();
        this.mainProgram = mainProgram;
        this.update();
    }

    public RevenueKpiType getRevenueKpiType() {
        return revenueKpiType;
    }

    public void setRevenueKpiType(RevenueKpiType revenueKpiType) {
        this.updating();
        this.revenueKpiType = revenueKpiType;
        this.update();
    }

    @Nullable
    public TimeConstraintType getTimeConstraintType() {
        return timeConstraintType;
    }

    public void setTimeConstraintType(@Nullable TimeConstraintType timeConstraintType) {
        this.updating();
        this.timeConstraintType = timeConstraintType;
        this.update();
    }

    @Nullable
    public DiscountPeriod getTimeConstraintPeriod() {
        return timeConstraintPeriod;
    }

    public void setTimeConstraintPeriod(@Nullable DiscountPeriod timeConstraintPeriod) {
        this.updating();
        this.timeConstraintPeriod = timeConstraintPeriod;
        this.update();
    }

    public boolean isRevenueBased() {
        return compensationType == CompensationType.REVENUE_LEVEL;
    }

    public boolean needStoreRevenue() {
        // True only for REVENUE_LEVEL programs whose revenue type is neither SHIFT nor MONTH; for
        // example ALL or PERIOD gives true, and so does a null revenue type.
        return this.isRevenueBased() && (revenueCalculationType != RevenueCalculationType.SHIFT) && (revenueCalculationType != RevenueCalculationType.MONTH);
    }

    public IntervalCriteria<Date> getAvailabilityPeriod() {
        // Both ends are cut to midnight and the interval includes both bounds. When availableTo is
        // null, the upper bound passed on is null.
        return IntervalCriteria.betweenInclusive(new LocalDate(getAvailableFrom()).toDate(),
                availableTo != null ? new LocalDate(getAvailableToDate()).toDate() : null);
    }

    public IntervalCriteria<Date> getAvailabilityPeriodRoundMonth() {
        // For monthly revenue programs, both ends widen to whole months. For example,
        // availableFrom on the 10th of one month and availableTo on the 20th of a later month give
        // the 1st of the first month through the 1st of the month after availableTo, both
        // inclusive. The MONTH branch of getRevenuePeriod(Date) never returns null, so the
        // requireNonNull calls hold here.
        if (isRevenueMonthly()) {
            return IntervalCriteria.betweenInclusive(new LocalDate(Objects.requireNonNull(getRevenuePeriod(getAvailableFromDate())).getFrom()).toDate(),
                    availableTo != null ? new LocalDate(Objects.requireNonNull(getRevenuePeriod(Objects.requireNonNull(getAvailableToDate()))).getTo()).toDate() : null);
        }
        return getAvailabilityPeriod();
    }

    @Nullable
    public IntervalCriteria<Date> getRevenuePeriod(Date currDate) {
        if (compensationType == CompensationType.REVENUE_LEVEL) {
            switch (revenueCalculationType) {
                case ALL:
                    // Everything before currDate.
                    return IntervalCriteria.lessThan(currDate);

                case PERIOD:
                    // Clipped so it never goes past currDate. If currDate falls before the end
                    // day, the window ends at currDate; otherwise it ends at the end of
                    // revenueEndDate. Both revenue dates must be set or requireNonNull throws.
                    Date sessionRevenueEndDate = Ordering.natural().min(currDate, DateUtils.toEndOfTheDay(Objects.requireNonNull(revenueEndDate)));
                    return IntervalCriteria.betweenIncludingLower(Objects.requireNonNull(revenueStartDate), sessionRevenueEndDate);

                case MONTH:
                    // The calendar month of currDate: a date on the 15th gives the 1st of that
                    // month at 00:00 up to the 1st of the next month at 00:00, with only the lower
                    // bound included.
                    Date fromStartMonth = new LocalDate(currDate).withDayOfMonth(1).toDateTimeAtStartOfDay().toDate();
                    Date toEndMonth =  new LocalDate(currDate).plusMonths(1).withDayOfMonth(1).toDateTimeAtStartOfDay().toDate();

                    return IntervalCriteria.betweenIncludingLower(fromStartMonth, toEndMonth);
            }
        }

        return null;
    }

    @Nullable
    public IntervalCriteria<Date> getRevenuePeriod() {
        if (compensationType == CompensationType.REVENUE_LEVEL) {
            switch (revenueCalculationType) {
                case ALL:
                    return IntervalCriteria.all();

                case PERIOD:
                    // Validate.notNull throws NullPointerException when either revenue date is
                    // missing.
                    Validate.notNull(revenueStartDate);
                    Validate.notNull(revenueEndDate);

                    return IntervalCriteria.betweenIncludingLower(revenueStartDate, DateUtils.toEndOfTheDay(revenueEndDate));

                case MONTH:
                    // Spans from the first day of the month of availableFrom to the first day of
                    // the month after availableTo, with only the lower bound included.
                    Date availableFromStartMonth = new LocalDate(availableFrom).withDayOfMonth(1).toDateTimeAtStartOfDay().toDate();
                    Date availableToEndMonth =  new LocalDate(availableTo).plusMonths(1).withDayOfMonth(1).toDateTimeAtStartOfDay().toDate();

                    return IntervalCriteria.betweenIncludingLower(availableFromStartMonth, availableToEndMonth);
            }
        }

        return null;
    }

    @NotNull
    public ProgramDelta isCalculationAlgorithmEqual(IncentiveProgram other) {
        if (isActive() != other.isActive()) {
            ProgramDelta result = ProgramDelta.ACTIVE;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // The start dates are compared after being cut to midnight, so moving the start time
        // within the same day counts as unchanged.
        if (!Objects.equals(other.getAvailabilityPeriod().getFrom(), this.getAvailabilityPeriod().getFrom())) {
            ProgramDelta result = ProgramDelta.AVAILABILITY_PERIOD;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // A changed end date is only logged and never returned, so two programs that differ only
        // in availableTo still come out EQUAL.
        if (!Objects.equals(other.getAvailabilityPeriod().getTo(), this.getAvailabilityPeriod().getTo()) && LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s: end date is changed. Recalculation will be ignored if only end date is changed.", getName()));
        }

        if (this.incentiveType != other.getIncentiveType()) {
            ProgramDelta result = ProgramDelta.INCENTIVE_TYPE;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // Set equality checks elements, not set classes, so the stored Department set and the
        // widened DepartmentEntity copy compare equal when they hold the same objects.
        if (!this.departments.equals(other.getDepartments())) {
            ProgramDelta result = ProgramDelta.DEPARTMENTS;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // Cooking places and distribution type count only for cooking-place programs, decided by
        // this program's incentive type.
        if (incentiveType == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
            if (this.cookingPlaces != null && !this.cookingPlaces.equals(other.getCookingPlaces())) {
                ProgramDelta result = ProgramDelta.COOKING_PLACES;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }

            // This branch covers null here and non-null there; the branch above already covers
            // non-null here and null there, because equals with null is false.
            if (this.cookingPlaces == null && other.getCookingPlaces() != null) {
                ProgramDelta result = ProgramDelta.COOKING_PLACES;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }

            if (distributionType != other.getDistributionType()) {
                ProgramDelta result = ProgramDelta.COOKING_PLACE_DISTRIBUTION_TYPE;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        }

        // Restaurant sections follow the same null rules as cooking places, but only for
        // PERSONAL_REVENUE programs.
        if (incentiveType == IncentiveType.PERSONAL_REVENUE) {
            if (this.restaurantSections != null && !this.restaurantSections.equals(other.getRestaurantSections())) {
                ProgramDelta result = ProgramDelta.RESTAURANT_SECTIONS;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }

            if (this.restaurantSections == null && other.getRestaurantSections() != null) {
                ProgramDelta result = ProgramDelta.RESTAURANT_SECTIONS;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        }

        // Turning payment filtering on or off is reported separately from changing the listed
        // types.
        if (this.isFilteringByPaymentTypes() != other.isFilteringByPaymentTypes()) {
            ProgramDelta result = ProgramDelta.FILTERING_BY_PAYMENT_TYPES;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // isFilteringByPaymentTypes being true guarantees the set is non-null, so requireNonNull
        // holds here.
        if (this.isFilteringByPaymentTypes() && !Objects.requireNonNull(this.getPaymentTypes()).equals(other.getPaymentTypes())) {
            ProgramDelta result = ProgramDelta.PAYMENT_TYPES;

            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        if (this.searchInfo.getSearchType() != other.getSearchInfo().getSearchType()) {
            ProgramDelta result = ProgramDelta.SEARCH_INFO_TYPE;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // Elements are compared only when this program is not ALL_MENU; since the search types
        // already match, the other program is not ALL_MENU either.
        if (!isAllMenu() && !this.searchInfo.getElements().equals(other.getSearchInfo().getElements())) {
            ProgramDelta result = ProgramDelta.SEARCH_INFO_ELEMENTS;

            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        if (this.calculationType != other.getCalculationType()) {
            ProgramDelta result = ProgramDelta.CALCULATION_TYPE;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        if (this.compensationType != other.getCompensationType()) {
            ProgramDelta result = ProgramDelta.COMPENSATION_TYPE;
            if (result == null) {
                /*  @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
            } else {
                return result;
            }
        }

        // Compensation types already match here, so each branch compares only the settings that
        // type uses; other types fall through to the time-constraint checks.
        switch (this.compensationType) {
            case FIXED_PAYMENT:
                // compareTo ignores scale, so 5.0 and 5.00 count as equal; either value being null
                // throws NullPointerException.
                if (this.fixedCompensationValue.compareTo(other.getFixedCompensationValue()) != 0) {
                    ProgramDelta result = ProgramDelta.COMPENSATION_TYPE_FIXED_VALUE;
                    if (result == null) {
                        /*  @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
                break;
            case QUANTITY:
                // Compares the effective flag, which is false for non-QUANTITY programs; both are
                // QUANTITY here, so this reduces to the stored flags.
                if (this.isQuantityPayOnce() != other.isQuantityPayOnce()) {
                    ProgramDelta result = ProgramDelta.QUANTITY_PAY_ONCE;
                    if (result == null) {
                        /*  @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
                if (!this.getQuantityCompensationMap().equals(other.getQuantityCompensationMap())) {
                    ProgramDelta result = ProgramDelta.QUANTITY_MAP;
                    if (result == null) {
                        /*  @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
                break;
            case REVENUE_LEVEL:
                // Map.equals relies on BigDecimal.equals, which does look at scale, so keys or
                // values of 5.0 and 5.00 count as different here.
                if (!this.revenueCompensationMap.equals(other.getRevenueCompensationMap())) {
                    ProgramDelta result = ProgramDelta.REVENUE_MAP;
                    if (result == null) {
                        /*  @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
                if (this.revenueCalculationType != other.getRevenueCalculationType()) {
                    ProgramDelta result = ProgramDelta.REVENUE_CALCULATION_TYPE;
                    if (result == null) {
                        /*  @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
                // Only PERIOD and MONTH have extra checks; other revenue types are fully decided
                // by the map and the calculation type.
                switch (this.revenueCalculationType) {
                    case PERIOD:
                        // Both programs are REVENUE_LEVEL with PERIOD here, so getRevenuePeriod
                        // returns a non-null interval, or throws if a revenue date is missing.
                        if (!Objects.requireNonNull(this.getRevenuePeriod()).equals(other.getRevenuePeriod())) {
                            ProgramDelta result = ProgramDelta.REVENUE_PERIOD;
                            if (result == null) {
                                /*  @NotNull */
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        // With PERIOD, isRevenuePayOnce reduces to the stored revenuePayOnce flag.
                        if (this.isRevenuePayOnce() != other.isRevenuePayOnce()) {
                            ProgramDelta result = ProgramDelta.REVENUE_PAY_ONCE;
                            if (result == null) {
                                /*  @NotNull */
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        // The amount-type flag matters only when revenue is not paid once, so a
                        // flip while pay-once is on is ignored.
                        if (!this.isRevenuePayOnce() && this.isRevenueAmountTypeFrom() != other.isRevenueAmountTypeFrom()) {
                            ProgramDelta result = ProgramDelta.REVENUE_AMOUNT_TYPE_FROM;
                            if (result == null) {
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        break;
                    case MONTH:
                        // Monthly programs differ only by their KPI type once the map and
                        // calculation type match.
                        if (this.revenueKpiType != other.getRevenueKpiType()) {
                            ProgramDelta result = ProgramDelta.REVENUE_MONTH_KPI_TYPE;
                            if (result == null) {
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        break;
                    default:
                }
                break;
            default:
        }

        // Time constraints are handled symmetrically: presence on only one side gives
        // TIME_CONSTRAINT, then the period is compared, then the type. The type is never compared
        // when both periods are null.
        if (timeConstraintPeriod != null) {
            if (other.getTimeConstraintPeriod() == null) {
                ProgramDelta result = ProgramDelta.TIME_CONSTRAINT;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }

            if (!this.timeConstraintPeriod.equals(other.getTimeConstraintPeriod())) {
                ProgramDelta result = ProgramDelta.TIME_CONSTRAINT_PERIOD;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }

            if (this.timeConstraintType != other.getTimeConstraintType()) {
                ProgramDelta result = ProgramDelta.TIME_CONSTRAINT_TYPE;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        } else {
            if (other.getTimeConstraintPeriod() != null) {
                ProgramDelta result = ProgramDelta.TIME_CONSTRAINT;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        }

        // Conceptions are compared for every incentive type; null on one side only, or different
        // sets, all give CONCEPTIONS.
        if (conceptions != null) {
            if (other.getConceptions() == null) {
                ProgramDelta result = ProgramDelta.CONCEPTIONS;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
            if (!conceptions.equals(other.getConceptions())) {
                ProgramDelta result = ProgramDelta.CONCEPTIONS;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        } else {
            if (other.getConceptions() != null) {
                ProgramDelta result = ProgramDelta.CONCEPTIONS;
                if (result == null) {
                    /*  @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            }
        }

        // Reached only when every check above found no difference, apart from a possibly logged
        // end-date change.
        ProgramDelta result = ProgramDelta.EQUAL;
        if (result == null) {
            /*  @NotNull */
            throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isCalculationAlgorithmEqual must not return null");
        } else {
            return result;
        }
    }

    @NotNull
    public ProgramDelta isRevenueAlgorithmEqual(IncentiveProgram other) {
        if (!this.departments.equals(other.getDepartments())) {
            ProgramDelta result = ProgramDelta.DEPARTMENTS;
            if (result == null) {
                /* @NotNull */
                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
            } else {
                return result;
            }
        } else {
            // Computed before the calculation types are compared, so a revenue-level PERIOD
            // program with a missing revenue date throws here. For a non-revenue program it is
            // null, and the PERIOD branch below then fails its requireNonNull.
            IntervalCriteria<Date> period = this.getRevenuePeriod();
            if (this.revenueCalculationType != other.getRevenueCalculationType()) {
                ProgramDelta result = ProgramDelta.REVENUE_CALCULATION_TYPE;
                if (result == null) {
                    /* @NotNull */
                    throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                } else {
                    return result;
                }
            } else {
                // Calculation types match here, so the other program is also PERIOD or MONTH when
                // these branches run; any other type goes straight to the payment and search
                // checks.
                switch (this.revenueCalculationType) {
                    case PERIOD:
                        if (!Objects.requireNonNull(period).equals(other.getRevenuePeriod())) {
                            ProgramDelta result = ProgramDelta.REVENUE_PERIOD;
                            if (result == null) {
                                /* @NotNull */
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        break;
                    case MONTH:
                        if (this.revenueKpiType != other.getRevenueKpiType()) {
                            ProgramDelta result = ProgramDelta.REVENUE_MONTH_KPI_TYPE;
                            if (result == null) {
                                /* @NotNull */
                                throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                            } else {
                                return result;
                            }
                        }
                        break;
                }

                // The same payment-type and search-info rules as isCalculationAlgorithmEqual,
                // written as one if-else chain whose final branch returns EQUAL.
                if (this.isFilteringByPaymentTypes() != other.isFilteringByPaymentTypes()) {
                    ProgramDelta result = ProgramDelta.FILTERING_BY_PAYMENT_TYPES;
                    if (result == null) {
                        /* @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                } else if (this.isFilteringByPaymentTypes() && !Objects.requireNonNull(this.getPaymentTypes()).equals(other.getPaymentTypes())) {
                    ProgramDelta result = ProgramDelta.PAYMENT_TYPES;
                    if (result == null) {
                        /* @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                } else if (this.searchInfo.getSearchType() != other.getSearchInfo().getSearchType()) {
                    ProgramDelta result = ProgramDelta.SEARCH_INFO_TYPE;
                    if (result == null) {
                        /* @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                } else if (!isAllMenu() && !this.searchInfo.getElements().equals(other.getSearchInfo().getElements())) {
                    ProgramDelta result = ProgramDelta.SEARCH_INFO_ELEMENTS;
                    if (result == null) {
                        /* @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                } else {
                    ProgramDelta result = ProgramDelta.EQUAL;
                    if (result == null) {
                        /* @NotNull */
                        throw new IllegalStateException("@NotNull method resto/incentive/IncentiveProgram.isRevenueAlgorithmEqual must not return null");
                    } else {
                        return result;
                    }
                }
            }
        }
    }

    /**
     * Payments are needed when filtering by payment type, or for monthly revenue, even if
     * paymentTypes is null.
     */
    public boolean needLoadPayments() {
        return isFilteringByPaymentTypes() || revenueCalculationType == RevenueCalculationType.MONTH;
    }

    @Override
    protected String toStringOverride() {
        // Puts the incentive, compensation and calculation types, separated by spaces, in front of
        // the text from the parent class.
        return String.format("%s %s %s %s", this.incentiveType, this.compensationType, this.calculationType, super.toStringOverride());
    }

    @Override
    public void validate(@NotNull ValidationInfo validationInfo) {
        if (validationInfo == null) {
            /* @NotNull */
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "info", "resto/incentive/IncentiveProgram", "validate"));
        } else {
            CalculatorTemplate.checkCyclicDependencies();
        }
    }
}
