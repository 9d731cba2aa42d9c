package resto.back.employees;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.Role;

/**
 * Спецификация стратегии оплаты: основная роль сотрудника и оплата по дополнительным ролям.
 */
@DataClassEntityField
public class PaymentStrategySpecification {

    /** Основная роль; null — берётся основная роль сотрудника */
    @Nullable
    private Role mainRole;

    /** Оплата по дополнительным ролям */
    @NotNull
    private List<PaymentStrategySpecificationItem> items = new ArrayList<>();

    public PaymentStrategySpecification() {
    }

    /**
     * Starts with an empty item list.
     */
    public PaymentStrategySpecification(@Nullable Role mainRole) {
        this.mainRole = mainRole;
    }

    @Nullable
    public Role getMainRole() {
        return mainRole;
    }

    public void setMainRole(@Nullable Role mainRole) {
        this.mainRole = mainRole;
    }

    /**
     * @return изменяемый список позиций
     */
    @NotNull
    public List<PaymentStrategySpecificationItem> getItems() {
        // Returns the stored list itself. There is no setter, so items are added or removed only
        // through this list.
        return items;
    }
}
