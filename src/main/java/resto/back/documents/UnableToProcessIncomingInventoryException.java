/*
 * Builds the error for a product on a store whose interval, in the inventory being processed,
 * already holds another processed inventory. The static build method formats a localized user
 * message and a detailed diagnostic exception, then hands both to the protected constructor. The
 * user message is used as both header and details text. The diagnostic text travels only as the
 * cause.
 */
package resto.back.documents;

import java.util.Date;

import org.intellij.lang.annotations.Subst;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.back.store.IncomingInventory;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;

/**
 * Исключение, возникающее в случае, когда для продукта на складе в интервале обрабатываемой инвентаризации
 * уже обработана другая инвентаризация.
 */
public class UnableToProcessIncomingInventoryException extends DisplayableException {
    /**
     * Protected, so outside subclasses instances come from build; every argument is passed to the
     * parent unchanged.
     */
    protected UnableToProcessIncomingInventoryException(
            @NotNull Class<Err> errClass,
            @Nullable Throwable cause,
            @Nullable @NonNls ErrorGroup errorGroup,
            @Nullable @NonNls String errorCode,
            @Nullable LocalizedMessages descriptionResId,
            boolean isWarning,
            @NotNull @Subst("") @Nls String descriptionHeader,
            @NotNull @Subst("") @Nls String detailsMessage
    ) {
        super(errClass, cause, errorGroup, errorCode, descriptionResId, isWarning, descriptionHeader, detailsMessage);
    }

    @NotNull
    public static UnableToProcessIncomingInventoryException build(
            @NotNull Product product,
            @NotNull Store store,
            @NotNull IntervalCriteria<Date> dateIntervalCriteria,
            @NotNull IncomingInventory newInventory,
            @Nullable IncomingInventory oldInventory
    ) {
        // If the conflicting inventory is unknown, both its number and its date show as ???, so
        // the message can still be built.
        final String invNumStr = oldInventory == null ? "???" : oldInventory.getDocumentNumber();
        final String invDateStr = oldInventory == null ? "???" : DateUtils.DATETIME_FORMAT.format(oldInventory.getDateIncoming());

        // The localized text gets, in order, the display name of the product type enum, the
        // product name, the old inventory number, a newline character and the old date.
        final String message = LocalizationUtil.getMessage(
                RestoServerErrors.IncomingInventory_unable_to_process_conflict_with_another,
                LocalizationUtil.getEnumName(product.getType()),
                product.getName(),
                invNumStr, '\n', invDateStr
        );
        // Diagnostic text carries the class, id and name of the product and the store, plus the
        // interval and the toString of both inventories.
        final RestoException detailsException = RestoException.format(
                "Cannot process inventory due to conflict: %s[%s] '%s' (%s) on %s[%s] '%s'" +
                        "has another inventory %s processed in interval %s:%nold: %s%nnew: %s",
                product.getClass().getSimpleName(), product.getId(), product.getName(), product.getType(),
                store.getClass().getSimpleName(), store.getId(), store.getName(),
                invNumStr, dateIntervalCriteria, oldInventory, newInventory
        );
        // Not a warning, BACK group, no error code; the message's resource key also serves as the
        // description resource.
        return new UnableToProcessIncomingInventoryException(
                Err.class,
                detailsException,
                ErrorGroup.BACK,
                null,
                RestoServerErrors.IncomingInventory_unable_to_process_conflict_with_another,
                false,
                message,
                message
        );
    }
}
