package resto.frontnet;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.math.Decimal;

/**
 * Список доступных для продажи товаров/блюд.
 * <p/>
 * Ключ {@link FrontBalancesKey} -> количество доступной продукции {@link StopListItem}.
 * Отсутствие записи по ключу означает, что ограничение на продажу не установлено.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class FrontBalances extends PersistedEntity {

    /**
     * Relative changes apply only while the current amount is below this limit. At 100000 or more
     * the entry is left as it is.
     */
    private static final Decimal MAX_VALUE = Decimal.valueOf(100000L);

    /**
     * Возвращает единственный экземпляр соответствующей сущности.
     *
     * @return текущий список доступных для продажи товаров/блюд
     */
    public static FrontBalances getInstance() {
        final Guid id = PredefinedGuids.FRONT_BALANCES.getId();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        FrontBalances balances = em.get(FrontBalances.class, id);
        // There is one instance per predefined id; the constructor saves it at once.
        if (balances == null) {
            // создаём сущность баланса, если она ещё не создана
            balances = new FrontBalances(id);
        }
        return balances;
    }

    /**
     * Не используйте этот конструктор для создания нового списка.
     * Пользуйтесь {@link #getInstance()}.
     */
    public FrontBalances() {
    }

    /**
     * Конструктор для создания нового баланса.
     * Сохраняет новый баланс сразу в конструкторе.
     *
     * @param id идентификатор баланса
     */
    public FrontBalances(Guid id) {
        super(id);
        this.save();
    }

    /**
     * [Общий список доступных товаров]
     * Ключ -> количество доступного товара/блюда.
     * null, если используются списки по группам.
     */
    @Updatable
    @Nullable
    private Map<FrontBalancesKey, StopListItem> commonBalance = new HashMap<>();

    /**
     * [Списки доступных товаров по группам]
     * null, если используется общий список commonBalance
     */
    @Updatable @Nullable
    private Map<Guid /*GroupId*/, Map<FrontBalancesKey, StopListItem>> balancesByGroups = null;

    /**
     * Метод установки баланса (остатков по продуктам/блюдам)
     * @param info Класс содержащий инфу об установке баланса
     */
    public void setAmount(@NotNull FrontBalanceSetter info) {
        // relative adds to an existing entry; otherwise the entry is set or removed.
        if (info.isRelative()) {
            changeAmount(info);
        } else {
            setAmountInternal(info);
        }
    }

    public void setCommonAmount(@NotNull Guid productId, @Nullable Guid productSizeId, BigDecimal productAmount) {
        // Allowed only in common mode.
        if (commonBalance == null) {
            throw RestoException.format("Can't set common balance when stop lists used for groups.");
        }
        // Every map change in this class sits between updating() and update().
        this.updating();
        commonBalance.put(new FrontBalancesKey(productId, productSizeId), new StopListItem(Decimal.valueOf(productAmount)));
        this.update();
    }

    public void removeCommonAmount(@NotNull Guid productId, @Nullable Guid productSizeId) {
        if (commonBalance == null) {
            throw RestoException.format("Can't remove common balance when stop lists used for groups.");
        }
        this.updating();
        commonBalance.remove(new FrontBalancesKey(productId, productSizeId));
        this.update();
    }

    /**
     * Возвращает количество товара в общем списке или null, если ограничение не установлено.
     */
    @Nullable
    public BigDecimal getCommonAmount(Guid productId, @Nullable Guid productSizeId) {
        if (commonBalance == null) {
            throw RestoException.format("Can't get common balance when stop lists used for groups.");
        }
        // A missing key returns null, which means no limit. That is different from an amount of
        // zero.
        final StopListItem stopListItem = commonBalance.getOrDefault(new FrontBalancesKey(productId, productSizeId), null);
        return stopListItem != null ? stopListItem.getAmount().toBigDecimal() : null;
    }

    public boolean isUseStopListForGroup() {
        // The mode is given by which map is non-null; setStopListMode keeps exactly one of them
        // non-null.
        return balancesByGroups != null;
    }

    private void setAmountInternal(@NotNull FrontBalanceSetter info) {
        this.updating();

        final Map<FrontBalancesKey, StopListItem> balance = getCurrentBalance(info.getGroupId());

        if (info.isRemoveFromStop()) {
            if (info.getProductId() == null) {
                // With no product, the whole current list is emptied; in group mode that is only
                // the given group.
                balance.clear();
            } else {
                balance.remove(new FrontBalancesKey(info.getProductId(), info.getProductSizeId()));
            }
        } else if (info.getStopListItem() != null) {
            if (info.getProductId() == null) {
                throw RestoException.format("ProductId must be specified for created StopListItem");
            }
            balance.put(new FrontBalancesKey(info.getProductId(), info.getProductSizeId()), info.getStopListItem());
        }

        this.update();
    }

    @NotNull
    private Map<FrontBalancesKey, StopListItem> getCurrentBalance(@Nullable Guid groupId) {
        if (balancesByGroups == null) {
            if (this.commonBalance == null) {
                throw RestoException.format("Common balance and balance for groups must not be both null at the same time.");
            }
            return this.commonBalance;
        } else {
            // An unknown group, null included, gets a new empty map, even on the read in
            // changeAmount.
            if (!balancesByGroups.containsKey(groupId)) {
                balancesByGroups.put(groupId, new HashMap<>());
            }
            return balancesByGroups.get(groupId);
        }
    }

    private void changeAmount(@NotNull FrontBalanceSetter info) {
        final Map<FrontBalancesKey, StopListItem> balance = getCurrentBalance(info.getGroupId());
        if (info.getProductId() == null) {
            throw RestoException.format("Relative setter must specify ProductId");
        }
        final FrontBalancesKey key = new FrontBalancesKey(info.getProductId(), info.getProductSizeId());
        // A product with no entry has no limit, so a relative change leaves it without one.
        if (!balance.containsKey(key)) {
            return;
        }

        final StopListItem previous = balance.get(key);
        // Example: 5 plus -2 gives 3. 99999 plus 10 gives 100009 (there is no clamp), and after
        // that later changes are ignored.
        if (previous.getAmount().compareTo(MAX_VALUE) < 0) {
            this.updating();
            // info must carry a StopListItem here.
            previous.setAmount(previous.getAmount().add(info.getStopListItem().getAmount()));
            this.update();
        }
    }

    /**
     * <p> Переключение на работу с балансами (стоп-листами) для групп (или наоборот)
     */
    public void setStopListMode(boolean useStopListForGroup) {
        // Switching modes drops all entries of the old mode. Asking for the current mode changes
        // nothing.
        if (useStopListForGroup && balancesByGroups == null) {
            this.updating();
            this.commonBalance = null;
            this.balancesByGroups = new HashMap<>();
            this.update();
        }
        if (!useStopListForGroup && commonBalance == null) {
            this.updating();
            this.commonBalance = new HashMap<>();
            this.balancesByGroups = null;
            this.update();
        }
    }
}
