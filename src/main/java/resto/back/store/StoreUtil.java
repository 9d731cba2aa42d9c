package resto.back.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

public class StoreUtil {
    /**
     * Вычисляет сумму без НДС из полной суммы
     *
     * @param fullSum    сумма полученная «с налогами»
     * @param ndsPercent ставка налога
     * @return сумма без налогов
     */
    @NotNull
    public static BigDecimal getSumWithoutNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // A zero rate returns the input unchanged, so no division rounding is applied.
        if (ndsPercent.signum() == 0) {
            return fullSum;
        } else {
            // Gross to net for a sum: 118 at 18% gives 118 / 1.18 = 100. Sums use
            // MATH_MONEY_STRATEGY, while prices use DEFAULT_DECIMAL_STRATEGY, so the two methods
            // may round differently.
            return DecimalUtils.MATH_MONEY_STRATEGY.divide(fullSum, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
        }
    }

    /**
     * Определяет цену без НДС из цены с НДС
     *
     * @param priceWithoutDiscount цена с НДС
     * @param vatPercent           ставка НДС
     * @return цена без НДС
     */
    public static BigDecimal calculatePriceWithoutVat(@NotNull BigDecimal priceWithoutDiscount, @NotNull BigDecimal vatPercent) {
        // This is the price counterpart of getSumWithoutNds and uses DEFAULT_DECIMAL_STRATEGY. A
        // zero rate returns the price as is.
        return vatPercent.signum() == 0 ? priceWithoutDiscount : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(priceWithoutDiscount, BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    /**
     * Вычисляет сумму с НДС из суммы без НДС
     *
     * @param sumWithoutNds сумма без НДС
     * @param ndsPercent    ставка НДС
     * @return сумма с НДС
     */
    @NotNull
    public static BigDecimal getSumWithNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        if (ndsPercent.signum() == 0) {
            return sumWithoutNds;
        } else {
            // Net to gross: 100 at 18% gives 100 * 1.18 = 118.
            return DecimalUtils.MATH_MONEY_STRATEGY.multiply(sumWithoutNds, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
        }
    }

    /**
     * Определяет цену с НДС из цены без НДС
     *
     * @param priceWithoutVat цена без НДС
     * @param vatPercent      ставка НДС
     * @return цена с НДС
     */
    public static BigDecimal calculatePriceWithoutDiscount(@NotNull BigDecimal priceWithoutVat, @NotNull BigDecimal vatPercent) {
        // This is the price counterpart of getSumWithNds and uses the price rounding strategy.
        return vatPercent.signum() == 0 ? priceWithoutVat : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(priceWithoutVat, BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    /**
     * Определяет множитель по указанному значению в процентах
     *
     * @param percent процент
     * @return множитель = процент/100
     */
    @NotNull
    public static BigDecimal getPercentAsMultiplier(@NotNull BigDecimal percent) {
        // The shift is exact and does no rounding, so 18 becomes 0.18 and 10 becomes 0.10.
        return percent.movePointLeft(2);
    }

    /**
     * Вычисляет сумму НДС
     *
     * @param fullSum    сумма с НДС
     * @param ndsPercent ставка НДС
     * @return сумма НДС
     */
    @NotNull
    public static BigDecimal getSumNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // The tax is taken as the difference, so net plus tax always equals fullSum even after
        // rounding. For example, 118 at 18% gives 18.
        return fullSum.subtract(getSumWithoutNds(fullSum, ndsPercent));
    }

    /**
     * Вычисляет сумму НДС
     *
     * @param sumWithoutNds сумма без НДС
     * @param ndsPercent    ставка НДС
     * @return сумма НДС
     */
    @NotNull
    public static BigDecimal getSumNdsFromSumWithoutNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(sumWithoutNds, getPercentAsMultiplier(ndsPercent));
    }

    /**
     * Ведется ли учет расходов без учета НДС
     *
     * @return true - если учитывать расходы без НДС
     */
    public static boolean isUsingCostsWithoutNds(final Store store) {
        // A null VAT account means costs are kept with VAT included.
        return getNdsAccount(store) != null;
    }

    /**
     * Возвращает счет, на который начисляется НДС
     * Если счет не определен, то он не используется
     */
    public static Account getNdsAccount(final Store store) {
        // In a chain edition the account comes from the store's department, which must not be null
        // here. Otherwise, or when store is null, the cafe setting is used.
        if (store != null && EditionManager.INSTANCE.current() instanceof ChainEdition) {
            final DepartmentEntity department = store.getDepartment();
            return department.getVatAccumulator();
        }
        return CafeSetup.getCafe().getNdsAccount();
    }

    @NotNull
    public static Store getSupplierStore(@NotNull User supplier) {
        return getSupplierStore(RestoServiceLocator.get(EntityManager.class), supplier);
    }

    @NotNull
    public static Store getSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier) {
        // This scans every store and matches on the representative supplier.
        List<Store> list = getSupplierStoreStream(entityManager, supplier).collect(Collectors.toList());
        if (list.isEmpty()) {
            // No match throws NoSuchElementException, while several matches throw
            // IllegalArgumentException.
            throw new NoSuchElementException("Expected one Store");
        } else if (1 < list.size()) {
            throw new IllegalArgumentException(String.format("Expected one Store but was %d: %s",
                    list.size(), list));
        } else {
            return list.get(0);
        }
    }

    @Nullable
    public static Store tryGetSupplierStore(@NotNull User supplier) {
        return tryGetSupplierStore(RestoServiceLocator.get(EntityManager.class), supplier);
    }

    @Nullable
    public static Store tryGetSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier) {
        // A user that does not represent a store gives null without scanning the stores.
        if (!supplier.isRepresentsStore()) {
            return null;
        } else {
            List<Store> list = getSupplierStoreStream(entityManager, supplier).collect(Collectors.toList());
            if (list.isEmpty()) {
                return null;
            } else if (1 < list.size()) {
                throw new IllegalArgumentException(String.format("Expected one Store but was %d: %s",
                        list.size(), list));
            } else {
                return list.get(0);
            }
        }
    }

    @NotNull
    private static Stream<Store> getSupplierStoreStream(@NotNull EntityManager entityManager, @NotNull User supplier) {
        return entityManager.getAll(Store.class).stream()
                .filter(store -> supplier.equals(store.getRepresentativeSupplier()));
    }

    /**
     * Расчет НДС по способу выведения «нетто» из «брутто».
     *
     * @param orderSum сумма счета или чека
     * @param ndsSum   Ставка в процентах → Общая сумма налога. Не мутировать.
     * @return Ставка в процентах → Сумма. Мутабельный.
     */
    @Nullable
    public static Map<BigDecimal, BigDecimal> calculateNdsNet(BigDecimal orderSum, Map<BigDecimal, BigDecimal> ndsSum) {
        // A null map gives null and an empty map gives an empty map, which the caller may modify.
        if (ndsSum == null) {
            return null;
        }
        Map<BigDecimal, BigDecimal> ndsNet = new HashMap<>();
        if (ndsSum.isEmpty()) {
            return ndsNet;
        }

        // По каждой ставке НДС вычисляем «брутто» компоненту: «нетто» плюс сумма налога.
        BigDecimal[] parts = new BigDecimal[ndsSum.size()];

        int i = 0;
        for (Map.Entry<BigDecimal, BigDecimal> nds : ndsSum.entrySet()) {
            // The gross part is tax / rate + tax, so a tax of 18 at 18% gives 100 + 18 = 118.
            BigDecimal part = DecimalUtils.MATH_MONEY_STRATEGY.divide(nds.getValue(), getPercentAsMultiplier(nds.getKey()))
                    .add(nds.getValue());
            parts[i++] = part;
        }

        // Распределяем сумму заказа по компонентам
        BigDecimal[] correctedParts = DecimalUtils.distributeUniformly(parts, orderSum);

        i = 0;
        // This pass walks the same entrySet again and relies on the order of the first pass. That
        // is why ndsSum must not change in between.
        for (Map.Entry<BigDecimal, BigDecimal> nds : ndsSum.entrySet()) {
            BigDecimal part = correctedParts[i++].subtract(nds.getValue());
            // Контрольный допуск: «нетто» компонента должна быть положительной
            if (part.signum() <= 0) {
                // A non-positive net part throws IllegalArgumentException.
                throw Exceptions.illegalArgument();
            }
            ndsNet.put(nds.getKey(), part);
        }

        return ndsNet;
    }

    public static Predicate<Store> createStorePredicate(final Set<DepartmentEntity> departments) {
        // A store matches when its department, taken through DEPARTMENT_FUNCTION, is in
        // departments.
        return Predicates.compose(Predicates.in(departments), Store.DEPARTMENT_FUNCTION);
    }
}
