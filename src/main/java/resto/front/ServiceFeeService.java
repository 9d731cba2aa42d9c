/*
 * Exposes remote operations, through the @Op methods of the service registered as "serviceFee",
 * for listing, creating, updating, deleting and restoring service fees. Create and update run
 * validate first, so a fee is only saved or updated, and its back event fired, once its bindings
 * pass. Validation reads the fee's map from discount type to service product. Each product must be
 * of SERVICE type, and neither a product nor a discount type may already belong to a fee with a
 * different id, as reported by LoadedProductsDao. Deleting refuses system fees, and restoring
 * re-runs the same validation.
 */
package resto.front;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.dao.LoadedProductsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.order.discount.DiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис, управляющий сервисными комиссиями
 */
@RemoteService(name = "serviceFee")
public class ServiceFeeService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotNull
    public static List<ServiceFee> getServiceFees()  {
        // Reads every ServiceFee through the EntityManager; the result is marked @NotNull.
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(ServiceFee.class);
    }

    @Op
    public static void addServiceFee(@Arg("serviceFee") ByValue<ServiceFee> serviceFee) {
        // Validation comes before the save, so a failing check throws DisplayableException and
        // nothing is saved and no event is fired.
        validate(serviceFee.value());

        EntityUtil.saveEntity(serviceFee);
        // The event is fired only after saveEntity has returned.
        BackEvents.fireServiceFeeCreated(serviceFee.value());
    }

    @Op
    public static void deleteServiceFees(@Arg("products") List<ServiceFee> list) {
        setDeleted(list, true);
    }

    @Op
    public static void undeleteServiceFees(@Arg("products") List<ServiceFee> list) {
        setDeleted(list, false);
    }

    @Op
    public static void updateServiceFee(@Arg("serviceFee") ByValue<ServiceFee> serviceFee) {
        validate(serviceFee.value());

        // The event carries the entity returned by updateEntity, not the incoming value.
        ServiceFee updated = EntityUtil.updateEntity(serviceFee);
        BackEvents.fireServiceFeeUpdated(updated);
    }

    /**
     * Fees are handled in list order. An exception on a later fee stops the loop, and earlier fees
     * keep their new flag and their fired events.
     */
    private static void setDeleted(List<ServiceFee> list, boolean deleted) {
        for (ServiceFee serviceFee : list) {
            if (deleted) {
                if (serviceFee.isSystem()) {
                    // A system fee cannot be deleted; the error names the fee.
                    throw DisplayableException.error(RestoServerErrors.ServiceFee_cant_be_deleted, serviceFee.getName());
                }
            } else {
                // Only a restore is validated; a deletion only checks the system flag.
                validate(serviceFee);
            }
            serviceFee.setDeleted(deleted);
            BackEvents.fireServiceFeeDeleted(serviceFee, deleted);
        }
    }

    /**
     * Services are checked before discount types, and the first failing check throws.
     */
    private static void validate(@NotNull ServiceFee serviceFee) {
        validateService(serviceFee);
        validateDiscountType(serviceFee);
    }

    private static void validateService(@NotNull ServiceFee serviceFee) {
        LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        // Example: a map {discount type A -> product P} passes only if P has type SERVICE and P is
        // not bound to another fee.
        for (Product service : serviceFee.getServiceByDiscountType().values()) {
            if (service.getType() != ProductType.SERVICE) {
                throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.IncorrectProductTypeInServiceFee, service.getType()));
            }
            ServiceFee existsServiceFee = loadedProductsDao.getServiceFee(service);
            // The id comparison lets a fee keep its own services on update. A clash is only raised
            // when the dao returns a different fee.
            if (existsServiceFee != null && !existsServiceFee.getId().equals(serviceFee.getId())) {
                throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.ServiceAlreadyUsedInServiceFee,
                        service.getName(), existsServiceFee.getName()));
            }
        }
    }

    private static void validateDiscountType(@NotNull ServiceFee serviceFee) {
        LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        // The same rule applies to the map keys: each discount type may belong to at most one fee.
        for (DiscountType discountType : serviceFee.getServiceByDiscountType().keySet()) {
            ServiceFee existsServiceFee = loadedProductsDao.getServiceFee(discountType);
            if (existsServiceFee != null && !existsServiceFee.getId().equals(serviceFee.getId())) {
                throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.DiscountTypeAlreadyUsedInServiceFee,
                        discountType.getName(), existsServiceFee.getName()));
            }
        }
    }
}
