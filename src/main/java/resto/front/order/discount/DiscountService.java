/*
 * Remote service, registered as discountType, that creates, soft-deletes, restores and updates
 * discount types and discount periods, and builds a card discount type with default settings.
 * Deleting and restoring only flip the deleted flag. Changes to discount types fire BackEvents
 * notifications. When an update changes a type's departments, the cards, payment-type constraints,
 * non-cash payment types and service fees that refer to it get their revisions bumped.
 */
package resto.front.order.discount;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.config.PaymentTypeDiscountConstraint;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.event.BackEvents;
import resto.front.ServiceFee;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;
import resto.front.payment.NonCashPaymentType;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис работы с типами скидок (создание, удаление, изменение).
 */
@RemoteService(name = "discountType")
public class DiscountService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static DiscountServiceResult addDiscountType(@Arg("discountType") ByValue<DiscountType> discountType) {
        validateDiscountType(discountType.value());
        EntityUtil.saveEntity(discountType);
        BackEvents.fireDiscountTypeCreated(discountType.value());
        return new DiscountServiceResult(discountType.value().getId(), discountType.value().getName());
    }

    @Op
    public static boolean removeDiscountType(@Arg("discountTypeId") Guid discountTypeId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountType discountType = em.get(DiscountType.class, discountTypeId);
        if (discountType != null && !discountType.isDeleted()) {
            discountType.markDeleted();
            BackEvents.fireDiscountTypeDeleted(discountType, true);
            return true;
        }
        return false;
    }

    @Op
    public static boolean restoreDiscountType(@Arg("discountTypeId") Guid discountTypeId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountType discountType = em.get(DiscountType.class, discountTypeId);
        if (discountType != null && discountType.isDeleted()) {
            discountType.setDeleted(false);
            discountType.update();
            BackEvents.fireDiscountTypeDeleted(discountType, false);
            return true;
        }
        return false;
    }

    @Op
    public static DiscountServiceResult updateDiscountType(@Arg("discountType") ByValue<DiscountType> discountType) {
        validateDiscountType(discountType.value());
        // The original is read, and its departments are copied into a new set, before updateEntity
        // runs, so the comparison below uses a snapshot taken ahead of the update.
        DiscountType originalType = EntityUtil.<DiscountType>getOriginalEntity(discountType);
        Set<DepartmentEntity> originalDepartments = originalType != null && originalType.getDepartments() != null ? Sets.newHashSet(originalType.getDepartments()) : null;
        DiscountType newType = EntityUtil.<DiscountType>updateEntity(discountType);
        Set<DepartmentEntity> newDepartments = newType.getDepartments();

        // Dependents change only when an existing type's department set changed. For example, old
        // {A} and new {A, B} differ and trigger the bumps, while equal sets or a type with no
        // original skip them. Cards, payment constraints and non-cash payment types are touched
        // only for card types; service fees are checked for every type.
        if (originalType != null && !Objects.equal(originalDepartments, newDepartments)) {
            if(newType instanceof DiscountCardType) {
                updateDiscountTypes((DiscountCardType)newType);
                updatePaymentTypeDiscountConstraints(newType);
                updateNonCashPaymentTypes(newType);
            }
            updateServiceFeeDiscountConstraints(newType);
        }

        BackEvents.fireDiscountTypeUpdated(newType);
        return new DiscountServiceResult(discountType.value().getId(), discountType.value().getName());
    }

    private static void validateDiscountType(@NotNull DiscountType discountType) {
        // A discount type must list at least one service type; an empty set raises a
        // DisplayableException with a localized message and a formatted technical text.
        if (discountType.getServiceTypes().isEmpty()) {
            throw DisplayableException
                    .message(RestoServerErrors.DiscountTypeEmptyServiceTypesError, discountType.getNameLocalized())
                    .format("DiscountType does not have any service type: %s", discountType);
        }
    }

    /**
     * Scans every non-deleted constraint and bumps the revision of each one whose discount type
     * equals the given one.
     */
    private static void updatePaymentTypeDiscountConstraints(@NotNull DiscountType discountType) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (PaymentTypeDiscountConstraint constraint : em.getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class)) {
            if (discountType.equals(constraint.getDiscountType())) {
                constraint.bumpRevision();
            }
        }
    }

    /**
     * Same scan over discount cards, matching on each card's type.
     */
    private static void updateDiscountTypes(@NotNull DiscountCardType discountType) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for(DiscountCard discountCard : em.getAllNotDeletedCopy(DiscountCard.class)) {
            if (discountType.equals(discountCard.getType())) {
                discountCard.bumpRevision();
            }
        }
    }

    /**
     * Same scan over non-cash payment types, matching on their replace-discount type.
     */
    private static void updateNonCashPaymentTypes(@NotNull DiscountType discountType) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (NonCashPaymentType paymentType : em.getAllNotDeletedCopy(NonCashPaymentType.class)) {
            if (discountType.equals(paymentType.getReplaceDiscount())) {
                paymentType.bumpRevision();
            }
        }
    }

    /**
     * Matches service fees whose per-discount-type map has this type as a key; the map's values
     * are not looked at.
     */
    private static void updateServiceFeeDiscountConstraints(@NotNull DiscountType discountType) {
        RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(ServiceFee.class)
                .forEach(e -> {
                    if (e.getServiceByDiscountType()
                            .keySet()
                            .contains(discountType)) {
                        e.bumpRevision();
                    }
                });
    }

    // CRUD операции для DiscountPeriod

    @Op
    public static DiscountServiceResult addDiscountPeriod(@Arg("discountPeriod") ByValue<DiscountPeriod> discountPeriody) {
        // Saves the period with no validation and fires no event.
        EntityUtil.saveEntity(discountPeriody);
        return new DiscountServiceResult(discountPeriody.value().getId(), discountPeriody.value().getName());
    }

    @Op
    public static boolean removeDiscountPeriod(@Arg("discountPeriodId") Guid discountPeriodId) {
        // Returns false while any non-deleted discount type still points at this period, so a
        // period in use is never marked deleted. Otherwise it returns true, even when the id
        // matches no period.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        List<DiscountType> typeList = em.getAllNotDeletedCopy(DiscountType.class);
        boolean isInUse = false;
        for(DiscountType type : typeList) {
            if(type.isDeleted())
                continue;
            if(type.getDiscountPeriod() != null
                    && type.getDiscountPeriod().getId().equals(discountPeriodId)) {
                isInUse = true;
                // The first referencing type is enough to block removal, so the scan stops there.
                break;
            }
        }

        if(isInUse)
            return false;

        DiscountPeriod discountPeriod = em.get(DiscountPeriod.class, discountPeriodId);
        if(discountPeriod != null)
            discountPeriod.markDeleted();

        return true;
    }

    @Op
    public static boolean restoreDiscountPeriod(@Arg("discountPeriodId") Guid discountPeriodId) {
        // Only a deleted period is restored; an unknown id or an active period gives false.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountPeriod discountPeriod = em.get(DiscountPeriod.class, discountPeriodId);
        if (discountPeriod != null && discountPeriod.isDeleted()) {
            discountPeriod.setDeleted(false);
            return true;
        }
        return false;
    }

    @Op
    public static DiscountServiceResult createOrUpdateDiscountPeriod(@Arg("discountPeriod") ByValue<DiscountPeriod> discountPeriod) {
        // One entry point for new and existing periods; saveOrUpdateEntity decides which case
        // applies.
        EntityUtil.saveOrUpdateEntity(discountPeriod);
        return new DiscountServiceResult(discountPeriod.value().getId(), discountPeriod.value().getName());
    }

    //Создание и редактирование DiscountType для работы с картами (IikoCard5.1)

    /**
     * Создание новой скидки карт лояльности с настройками по умолчанию.
     */
    @Op
    public static DiscountCardType createIikoCard5Discount(@Arg("name") String name,
                                                           @Arg("shortName") String shortName,
                                                           @Arg("applyBeforeExcludedVat") boolean applyBeforeExcludedVat) {
        // Starts from a fresh id and a zero percent, then applies the shared defaults below.
        DiscountCardType iikoCard5Discount = new DiscountCardType(Guid.next(), name, BigDecimal.ZERO);
        iikoCard5Discount.setShortNameLocal(shortName);
        iikoCard5Discount.setApplyBeforeExcludedVat(applyBeforeExcludedVat);
        setDefaultIikoCard5DiscountProperties(iikoCard5Discount);

        return iikoCard5Discount;
    }

    /**
     * The setters run between updating() and update(). They give the type an empty DiscountRights
     * and a localized comment, mark it as a combinable card discount in flexible-sum mode, and
     * leave it automatic once the last setter has run.
     */
    public static void setDefaultIikoCard5DiscountProperties(@NotNull DiscountCardType iikoCard5Discount) {
        iikoCard5Discount.updating();
        iikoCard5Discount.setComment(new LocalizableValue(RestoDbSetupResources.DbSetup_Discount_type_iikoCard5_comment));
        iikoCard5Discount.setRights(new DiscountRights());
        iikoCard5Discount.setCard(true);
        iikoCard5Discount.setAutomatic(false);
        iikoCard5Discount.setCombinable(true);
        iikoCard5Discount.setMode(DiscountCardMode.FLEXIBLE_SUM);
        iikoCard5Discount.setIikoCard51Discount(true);
        iikoCard5Discount.setAutomatic(true);
        iikoCard5Discount.update();
    }
}
