/*
 * A root-cached tips type that records where a kind of tip applies and how it may be paid: an
 * optional set of departments, the order service types it covers and the payment infos it accepts.
 * Each setter replaces a whole set. The public constructor gives every new instance a fresh
 * Guid.next() identifier.
 */
package resto.back.accounting;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderServiceType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Тип чаевых: для каких подразделений и типов обслуживания заказа он доступен и какими типами оплат принимается.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class TipsType extends LocalizableNamePersistedEntity {
    /** Подразделения, где доступен тип; null — все */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<DepartmentEntity> allowedDepartments;

    /**
     * Order service types this tips type applies to. The field starts as an empty HashSet, so an
     * instance made by the no-argument constructor still returns a non-null set.
     */
    @Updatable
    @NotNull
    private Set<OrderServiceType> orderServiceTypes = new HashSet<>();

    /**
     * Payment infos accepted for this tips type. Like the service types, the set starts empty
     * rather than null.
     */
    @Updatable
    @NotNull
    private Set<TipsPaymentInfo> tipsPaymentInfos = new HashSet<>();

    protected TipsType() {
    }

    /**
     * The three sets are assigned as given, not copied. Changes the caller later makes to them
     * show up in this entity.
     */
    public TipsType(@NotNull String name, @Nullable Set<DepartmentEntity> allowedDepartments,
                    @NotNull Set<OrderServiceType> orderServiceTypes, @NotNull Set<TipsPaymentInfo> tipsPaymentInfos) {
        super(Guid.next(), name);
        this.allowedDepartments = allowedDepartments;
        this.orderServiceTypes = orderServiceTypes;
        this.tipsPaymentInfos = tipsPaymentInfos;
    }

    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        return allowedDepartments;
    }

    /**
     * A null value means the type is available in every department.
     */
    public void setAllowedDepartments(@Nullable Set<DepartmentEntity> allowedDepartments) {
        this.allowedDepartments = allowedDepartments;
    }

    @NotNull
    public Set<OrderServiceType> getOrderServiceTypes() {
        return orderServiceTypes;
    }

    public void setOrderServiceTypes(@NotNull Set<OrderServiceType> orderServiceTypes) {
        this.orderServiceTypes = orderServiceTypes;
    }

    @NotNull
    public Set<TipsPaymentInfo> getTipsPaymentInfos() {
        return tipsPaymentInfos;
    }

    public void setTipsPaymentInfos(@NotNull Set<TipsPaymentInfo> tipsPaymentInfos) {
        this.tipsPaymentInfos = tipsPaymentInfos;
    }
}
