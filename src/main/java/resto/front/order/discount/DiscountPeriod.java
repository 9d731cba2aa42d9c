/*
 * Persisted entity with a localizable name that holds the schedule items making up a discount
 * period, plus franchise replication ids. The list is created once and never replaced; setters
 * refill it in place, so anyone holding it sees the change. The legacy franchise original id is
 * not stored: its getter always returns null and its setter ignores its input, while the unique
 * and master ids are real nullable fields.
 */
package resto.front.order.discount;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.time.PeriodScheduleItem;

@RootCachedEntity(loader=PersistedEntityLoader.class)
public class DiscountPeriod extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<PeriodScheduleItem> periods;

    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DiscountPeriod() {
        periods = Lists.newArrayList();
    }

    /**
     * Copies the given collection into a new list, so later changes to the argument do not reach
     * this entity.
     */
    public DiscountPeriod(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull String name,
            @org.jetbrains.annotations.NotNull Collection<PeriodScheduleItem> periods) {
        super(id, name);
        this.periods = Lists.newArrayList();
        this.periods.clear();
        this.periods.addAll(periods);
    }

    @org.jetbrains.annotations.NotNull
    public List<PeriodScheduleItem> getPeriods() {
        // Returns the live list, not a copy; edits made through it change the entity directly.
        return periods;
    }

    public void setPeriods(@org.jetbrains.annotations.NotNull Collection<PeriodScheduleItem> periods) {
        // Clearing first makes this a full replacement; an empty collection leaves the period with
        // no schedule items.
        this.periods.clear();
        this.periods.addAll(periods);
    }

    /**
     * @deprecated Необходимо использовать {@link #getFranchiseUniqueId()}
     */
    @Nullable
    @Override
    @Deprecated
    public Guid getFranchiseOriginalId() {
        // Не хранится, всегда null
        return null;
    }

    /**
     * @deprecated Необходимо использовать {@link #setFranchiseUniqueId(Guid)}
     */
    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseId) {
        // Значение игнорируется
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    public String toStringOverride() {
        // Appends the periods list's own toString to the default entity description.
        return String.format("%s %s", super.defaultToString(), periods);
    }
}
