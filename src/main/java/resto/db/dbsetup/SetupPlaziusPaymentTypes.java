/*
 * Seeds a Russian-locale database with the predefined entities of one payment system: a product
 * group with two service products, two non-cash payment types and, for each type, a settings
 * record with per-department entries. The package-level entry point looks up the payment system by
 * its predefined id and attaches the two products and the client-deposits account to it. It then
 * calls the two payment-type builders, and each of them saves its type and passes it to
 * createIikoNetSettings. Each product, the group and both payment types are saved and then flagged
 * deleted before the entry point returns, while the settings records are saved without that flag.
 */
package resto.db.dbsetup;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import resto.back.accounting.ChartOfAccounts;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.CafeSetup;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.iikonet.IikoNetDepartmentSettings;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentMethod;
import resto.front.payment.PaymentProcessingType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.RestoLocale;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoDbSetupResources;

public class SetupPlaziusPaymentTypes {

    /**
     * Service address passed to each IikoNetSettings record built by createIikoNetSettings; it is
     * public, so other code can read it too.
     */
    public static final String IIKO_NET_SERVICE_ADDRESS = "https://plazius.ru:9004/";

    /**
     * Written into both string arguments of each department's IikoNetDepartmentSettings entry.
     */
    private static final String PLACEHOLDER = "0000";

    /**
     * Создание предопределённых продуктов и способов оплаты IIKONET
     */
    static void createPredefinedPlaziusEntities(MeasureUnit measureUnitPieces) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // May be null when the predefined payment system row is absent, and the check below then
        // skips the whole setup.
        PaymentSystem iikoNet = em.get(PaymentSystem.class, PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId());

        RestoMessageSourceAccessor messageSource = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        // Locale of the message source's default accessor, which the check below treats as the
        // database language.
        Locale databaseLocale = messageSource.getDefaultLocaleAccessor().getLocale();

        // Both conditions must hold; otherwise no product, payment type or settings record is
        // created.
        if(iikoNet != null && RestoLocale.isRussian(databaseLocale)) { // если платежная система существует и база на русском

            // Продукты для IIKO NET:
            // Группа, услуги активации и пополнения
            ProductGroup plaziusGroup = new ProductGroup(PredefinedGuids.PRODUCT_GROUP_PLAZIUS.getId(), "", null);
            // The group is saved before its codes and name resource are set and before the
            // products are attached to it with setParent.
            plaziusGroup.save();
            ProductsService.setProductTreeEntityCodes(plaziusGroup, true, true);
            plaziusGroup.setNameResourceId(RestoDbSetupResources.DbSetup_ProductGroupNamePlazius);

            // Fetched with getStrict, unlike the nullable lookups around it; both service products
            // share this category.
            ProductItemCategory serviceCategory = em.getStrict(ProductItemCategory.class, PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId());
            // Created with empty name strings; the name is set afterwards through a resource id.
            Product plaziusActivation = new Product(PredefinedGuids.PRODUCT_PLAZIUS_ACTIVATION.getId(), ProductType.SERVICE, "", measureUnitPieces, "");
            plaziusActivation.setItemCategory(serviceCategory);
            plaziusActivation.save();
            plaziusActivation.setNameResourceId(RestoDbSetupResources.DbSetup_ProductNameActivationPlazius);
            ProductsService.setProductTreeEntityCodes(plaziusActivation, true, true);
            // The parent link is set only after the product has been saved and given its codes.
            plaziusActivation.setParent(plaziusGroup);

            Product plaziusReplenishment = new Product(PredefinedGuids.PRODUCT_PLAZIUS_REPLENISH.getId(), ProductType.SERVICE, "", measureUnitPieces, "");
            plaziusReplenishment.setItemCategory(serviceCategory);
            plaziusReplenishment.save();
            plaziusReplenishment.setNameResourceId(RestoDbSetupResources.DbSetup_ProductNameReplenishPlazius);
            ProductsService.setProductTreeEntityCodes(plaziusReplenishment, true, true);
            plaziusReplenishment.setParent(plaziusGroup);

            // The activation list holds just this one product, and Collections.singletonList makes
            // it immutable.
            iikoNet.setActivationProducts(Collections.singletonList(plaziusActivation));
            iikoNet.setReplenishProduct(plaziusReplenishment);

            ChartOfAccounts chartOfAccounts = CafeSetup.getCafe().getChartOfAccounts();
            // Deposits use the client-deposits account from the current cafe's chart of accounts.
            iikoNet.setAccount(chartOfAccounts.getClientDeposits());

            // Способ оплаты
            PaymentMethod paymentMethodNonCash = em.get(PaymentMethod.class,
                    PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());

            // The bonus type is built first, so when its settings gather the applicable payment
            // types, the mobile type does not exist yet.
            createBonusPaymentType(iikoNet, paymentMethodNonCash);
            createMobilePaymentType(iikoNet, paymentMethodNonCash);

            // Помечаем продукты удалёнными
            plaziusActivation.setDeleted(true);
            plaziusReplenishment.setDeleted(true);
            plaziusGroup.setDeleted(true);
        }
    }

    /**
     * Создание способа оплаты IIKONET(бонусная программа)
     */
    private static void createBonusPaymentType(PaymentSystem paymentSystem, PaymentMethod paymentMethodNonCash) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Способ оплаты
        NonCashPaymentType np = new NonCashPaymentType(PredefinedGuids.PAYMENT_TYPE_PLAZIUS_BONUS.getId(), "", PaymentGroup.NON_CASH,
                paymentMethodNonCash);
        // Differs from the mobile type in printing no cheque, staying visible on the front,
        // processing as a discount, an empty payment code, and settings that carry applicable
        // payment types and combine with other bonuses.
        np.setNameResourceId(RestoDbSetupResources.DbSetup_PaymentTypeNameBonusPlazius);
        np.setPrintCheque(false);
        np.setChequeCaption(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameBonusPlazius));
        np.setCombinable(true);
        np.setComment(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeCommentPlazius));
        np.setHideInFront(false);
        np.setCode("");
        np.setPaymentProcessingType(PaymentProcessingType.INTERNAL);
        np.setPaymentSystem(paymentSystem);
        ChartOfAccounts chartOfAccounts = CafeSetup.getCafe().getChartOfAccounts();
        np.setRevenueAccount(chartOfAccounts.getRevenuesWithoutDiscountsAccount());
        np.setHoistCanEditRoomNumber(false);
        np.setProccessAsDiscount(true); // Процессинг как у дисконтной карты
        // The replacement discount card type is optional: when it is absent, the payment type is
        // saved without one.
        DiscountCardType replaceDiscount = em.get(DiscountCardType.class, PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId());
        if (replaceDiscount != null) {
            np.setReplaceDiscount(replaceDiscount);
        }
        np.setIikoNetPaymentCode("");
        // Saved before its settings record is built and linked to it through setRelatedType.
        np.save();

        // While this runs, the bonus type is saved but not yet flagged deleted, so
        // getApplicablePaymentTypes can include it if it counts as fiscal.
        createIikoNetSettings(np, true);

        // Помечаем способ оплаты удалённым
        np.setDeleted(true);
    }

    /**
     * Создание способа оплаты IIKONET(мобильный телефон)
     */
    private static void createMobilePaymentType(PaymentSystem paymentSystem, PaymentMethod paymentMethodNonCash) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Способ оплаты
        NonCashPaymentType np = new NonCashPaymentType(PredefinedGuids.PAYMENT_TYPE_PLAZIUS_MOBILE.getId(), "", PaymentGroup.NON_CASH,
                paymentMethodNonCash);
        np.setNameResourceId(RestoDbSetupResources.DbSetup_PaymentTypeNameMobilePlazius);
        // Unlike the bonus type, it prints a cheque, is hidden on the front, is not processed as a
        // discount and carries the payment code MobileCard.
        np.setPrintCheque(true);
        np.setChequeCaption(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameMobilePlazius));
        np.setCombinable(true);
        np.setComment(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeCommentPlazius));
        np.setHideInFront(true);
        np.setCode("");
        np.setPaymentProcessingType(PaymentProcessingType.INTERNAL);
        np.setPaymentSystem(paymentSystem);
        ChartOfAccounts chartOfAccounts = CafeSetup.getCafe().getChartOfAccounts();
        np.setRevenueAccount(chartOfAccounts.getRevenuesWithoutDiscountsAccount());
        np.setHoistCanEditRoomNumber(false);
        np.setProccessAsDiscount(false);
        DiscountCardType replaceDiscount = em.get(DiscountCardType.class, PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId());
        if (replaceDiscount != null) {
            np.setReplaceDiscount(replaceDiscount);
        }
        np.setIikoNetPaymentCode("MobileCard");
        np.save();

        // Passing false leaves the applicable payment types unset and turns off combining with
        // other bonuses.
        createIikoNetSettings(np, false);

        // Помечаем способ оплаты удалённым
        np.setDeleted(true);
    }

    /**
     * Collects the non-deleted payment types whose isFiscalType is true into a set; only the bonus
     * settings use it.
     */
    private static Set<PaymentType> getApplicablePaymentTypes() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        return em.getAllNotDeletedCopy(PaymentType.class).stream()
                .filter(PaymentType::isFiscalType)
                .collect(Collectors.toSet());
    }


    private static void createIikoNetSettings(NonCashPaymentType paymentType, boolean isBonusPaymentType) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Each call builds a new settings record with a newly generated id, so the two payment
        // types get separate records.
        IikoNetSettings settings = new IikoNetSettings(Guid.next(), IIKO_NET_SERVICE_ADDRESS);
        // Only the bonus type gets a set of applicable payment types.
        if(isBonusPaymentType)
            settings.setApplicablePaymentTypes(getApplicablePaymentTypes());

        // One entry per non-deleted department, keyed by the department itself. With no
        // departments the map is empty, and a repeated department would make Collectors.toMap
        // throw IllegalStateException.
        Map<DepartmentEntity, IikoNetDepartmentSettings> departmentSpecific = em.getAllNotDeletedCopy(Department.class)
            .stream()
            .collect(Collectors.toMap(Function.identity(),
                    department -> new IikoNetDepartmentSettings(null, false,
                            PLACEHOLDER, PLACEHOLDER)));
        settings.setDepartmentSpecific(departmentSpecific);
        // Combining with other bonuses follows the same flag, so it is on for the bonus type and
        // off for the mobile type.
        settings.setCombineWithOtherBonuses(isBonusPaymentType);
        // The link back to the payment type is set before save, so the stored record references
        // it.
        settings.setRelatedType(paymentType);
        settings.save();
    }
}
