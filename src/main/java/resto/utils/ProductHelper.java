package resto.utils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeFactors;
import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

public final class ProductHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * calculateFullAmount scales by this 10 and then by unit weight: 2.5 with unit weight 0.3
     * gives 7.5.
     */
    private static final BigDecimal MULTIPLIER_TO_KILO = new BigDecimal(10);

    @NotNull
    public static BigDecimal getVatPercent(@Nullable ProductTreeEntity product) {
        // A null product and a product without a tax category both count as 0% VAT.
        if (product != null) {
            TaxCategory taxCategory = product.getTaxCategory();

            if (taxCategory != null) {
                return taxCategory.getVatPercent();
            }
        }

        return BigDecimal.ZERO;
    }

    @NotNull
    public static NutritionValue getFullNutritionValue(@NotNull Product product) {
        // The main nutrition value, its four amounts and the unit weight must be non-null, or the
        // multiplication throws.
        NutritionValue nutritionValue = product.getMainNutritionValue();
        // Only fat, fiber, carbohydrate and energy are filled; other fields keep what this
        // constructor gives them.
        NutritionValue fullNutritionValue = new NutritionValue(null, null);
        final BigDecimal unitWeight = product.getUnitWeight();

        fullNutritionValue.setFatAmount(calculateFullAmount(nutritionValue.getFatAmount(), unitWeight));
        fullNutritionValue.setFiberAmount(calculateFullAmount(nutritionValue.getFiberAmount(), unitWeight));
        fullNutritionValue.setCarbohydrateAmount(calculateFullAmount(nutritionValue.getCarbohydrateAmount(), unitWeight));
        fullNutritionValue.setEnergyAmount(calculateFullAmount(nutritionValue.getEnergyAmount(), unitWeight));

        return fullNutritionValue;
    }

    @NotNull
    private static BigDecimal calculateFullAmount(@NotNull BigDecimal amount, @NotNull BigDecimal unitWeight) {
        return amount.multiply(MULTIPLIER_TO_KILO).multiply(unitWeight);
    }

    /**
     * Ищет пищевую ценность продукта: сначала по точному совпадению размера продукта и подразделения,
     * затем последовательно ослабляя условия.
     */
    @Nullable
    public static NutritionValue tryFindNutritionValue(@NotNull Product product, @Nullable DepartmentEntity department,
            @Nullable ProductSize productSize) {

        // Each pass returns the first match in list order. Later passes run only while nothing has
        // been found.
        final List<NutritionValue> valueList = product.getNutritionValues();

        // значение, точно совпадающее по размеру продукта и подразделению
        NutritionValue result = valueList.stream()
                .filter(value ->
                        Objects.equals(productSize, value.getProductSize()) &&
                        isMatchDepartment(department, value.getDepartments()))
                .findFirst().orElse(null);

        // значение для размера продукта, без привязки к подразделению
        if (result == null && department != null) {
            // Skipped for a null department, because the first pass already accepted values with
            // no departments.
            result = valueList.stream()
                    .filter(value ->
                            Objects.equals(productSize, value.getProductSize()) &&
                            value.getDepartments() == null)
                    .findFirst().orElse(null);
        }

        // значение для подразделения, без привязки к размеру продукта
        if (result == null && productSize != null) {
            // Skipped for a null size, because the first pass already required a null size.
            result = valueList.stream()
                    .filter(value ->
                            value.getProductSize() == null &&
                            isMatchDepartment(department, value.getDepartments()))
                    .findFirst().orElse(null);
        }

        // значение без привязки и к размеру продукта, и к подразделению
        if (result == null && productSize != null && department != null) {
            // Runs only when both are set; otherwise an earlier pass already covered these values.
            result = valueList.stream()
                    .filter(value ->
                            value.getProductSize() == null &&
                            value.getDepartments() == null)
                    .findFirst().orElse(null);
        }

        return result;
    }

    private static boolean isMatchDepartment(@Nullable DepartmentEntity department, @Nullable Set<DepartmentEntity> departments) {
        // && binds tighter than ||. A null department matches a null set or a set holding null. A
        // non-null department never matches a null set.
        return department == null && departments == null || departments != null && departments.contains(department);
    }

    /**
     * Увеличивает ревизии всех продуктов с заданной ставкой НДС.
     *
     * @param taxCategory ставка НДС, у которой поменялись настройки.
     */
    public static void bumpProductsRevision(@NotNull TaxCategory taxCategory) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for (ProductTreeEntity product : em.getAll(ProductTreeEntity.class)) {

            // Scans every product tree entity, so the cost grows with the catalogue.
            if (taxCategory.equals(product.getTaxCategory())) {

                // The guard skips building the message when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(MessageFormat.format("{0} changed, bumping revision of {1}", taxCategory, product));
                }

                // Reassigns an equal category, leaving the value unchanged, so that the product
                // counts as changed and its revision rises.
                product.setTaxCategory(taxCategory);
            }
        }
    }

    @Transactional

    @Nullable
    public static TaxCategory getOrCreateTaxCategory(@NotNull BigDecimal vatPercent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return getOrCreateTaxCategory(em, vatPercent);
    }

    @Transactional
    @Nullable
    public static TaxCategory getOrCreateTaxCategory(EntityManager em, @NotNull BigDecimal vatPercent) {

        // compareTo ignores scale, so 0 and 0.00 both count as zero. Zero maps to no category,
        // which getVatPercent reads back as zero.
        if (vatPercent.compareTo(BigDecimal.ZERO) == 0) {
            // Для ставки НДС 0% ставку НДС не связываем
            return null;
        }

        // Выбирается самая старая актуальная ставка
        TaxCategory chosenTaxCategory = getTaxCategory(em, vatPercent);

        // A category is created only when no category with an equal percent survives deletion.
        if (chosenTaxCategory == null) {
            chosenTaxCategory = new TaxCategory(vatPercent);
            LOG.info("Creating new tax category: " + chosenTaxCategory);
            chosenTaxCategory.save();
        }
        return chosenTaxCategory;
    }

    @Transactional
    @Nullable
    public static TaxCategory getTaxCategory(EntityManager em, @NotNull BigDecimal vatPercent) {
        // Deleted categories are never chosen.
        Collection<TaxCategory> taxCategories = em.getAllNotDeletedCopy(TaxCategory.class);

        TaxCategory chosenTaxCategory = null;
        for (TaxCategory taxCategory : taxCategories) {
            // 20 and 20.00 match here, because compareTo ignores scale.
            if (taxCategory.getVatPercent().compareTo(vatPercent) == 0) {
                // The strict comparison keeps the earliest created category; on equal creation
                // times the first one met stays.
                if (chosenTaxCategory == null || chosenTaxCategory.getCreated().after(taxCategory.getCreated())) {
                    chosenTaxCategory = taxCategory;
                }
            }
        }
        return chosenTaxCategory;
    }

    /**
     * Возвращает активные размеры продукта.
     *
     * @param product - продукт
     * @return коллекция активных размеров продукта
     */
    @NotNull
    public static Collection<ProductSize> getActiveProductSizes(@NotNull Product product) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Excludes deleted sizes and those whose id is in the product's disabled set; a null set
        // disables none. The result is ordered by ID_COMPARATOR.
        return em.getAll(ProductSize.class).stream()
                .filter(productSize -> !productSize.isDeleted())
                .filter(productSize -> product.getDisabledProductSizes() == null ? true : !product.getDisabledProductSizes().contains(productSize.getId()))
                .sorted(ProductSize.ID_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Возвращает коэффициент размера блюда для заданного количества. Если используется масштабная шкала, но
     * значение исходных данных некорректно, возвращает коэффициент по умолчанию.
     *
     * @param product      продукт
     * @param productSize  размер продукта
     * @param productAmount  количество продукта
     * @param contextMessage доп. сообщение для диагностики в логах
     *
     * @return Коэффициент размера блюда.
     */
    @NotNull
    public static BigDecimal getProductSizeFactor(@NotNull Product product, @Nullable ProductSize productSize,
            @NotNull BigDecimal productAmount, @NotNull String contextMessage) {

        final ProductScale productScale = product.getProductScaleActive();

        // A product without an active scale always gets the default factor, whatever the size and
        // amount.
        if (productScale == null) {
            // Продукт не является масштабируемым
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }

        final ProductSizeFactors productSizeFactors = product.getProductSizeFactors();
        if (productSizeFactors == null) {
            LOG.warn.format("Product has a size scale though product size factors are not set: %s %s %s", product, productScale, contextMessage);

            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }

        // A null size falls back to the scale's default size.
        if (productSize == null) {
            // Продукт может быть масштабируемым, но заказан "как есть"
            // (с размером продукта по умолчанию; он может быть не установлен)

            productSize = productScale.getDefaultProductSize();
            if (productSize == null) {
                // Если размер продукта по умолчанию не задан (несмотря на то, что это должно быть сделано)
                // - берем коэффициент размера по умолчанию

                LOG.warn.format("Default product size not specified in product scale: %s %s %s", product, productScale, contextMessage);

                return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
            }

            // The default size is used even when it is deleted or disabled; only the log message
            // differs.
            if (productSize.isDeleted() || product.getDisabledProductSizes() != null && product.getDisabledProductSizes().contains(productSize.getId())) {
                LOG.warn.format("Default product size is deleted or not applicable to product: %s %s %s", product, productSize, contextMessage);
            } else {
                LOG.warn.format("Using default product size of scale: %s %s %s", product, productSize, contextMessage);
            }
        }

        BigDecimal result;
        try {
            // Runtime failures are rethrown with the product, size, amount and context attached
            // for diagnosis.
            result = productSizeFactors.getFactor(productSize, productAmount);
        } catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Cannot get product size factor for %s %s %s %s", product, productSize, productAmount, contextMessage);
        }

        return result;
    }

    /**
     * Восстанавливает отсутствующие коэффициенты размеров нового продукта по сохраненному продукту.
     *
     * @param newProduct      продукт, который хотелось бы сохранить.
     * @param existingProduct продукт, представляющий собой текущее состояние сохраненного продукта.
     */
    public static void restoreMissingFactors(@NotNull Product newProduct, @Nullable Product existingProduct) {
        // With no saved product, or no saved factors, there is nothing to restore and newProduct
        // is left untouched.
        if (existingProduct==null)
            return;
        ProductSizeFactors existingFactors = existingProduct.getProductSizeFactors();
        if (existingFactors == null) {
            // значений не было - дополнительно ничего не нужно делать
            return;
        }
        ProductSizeFactors newFactors = newProduct.getProductSizeFactors();
        if (newFactors == null) {
            // An empty factors object is attached first, so newProduct gains factors even if it
            // had none.
            newFactors = new ProductSizeFactors();
            newProduct.setProductSizeFactors(newFactors);
        }

        newFactors.restoreMissingFactors(existingFactors);

    }
}
