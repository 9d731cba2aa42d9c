/*
 * Raises a displayable back-office warning whose text comes from the given server error resource.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class CostPriceItemValidationException extends DisplayableException {
    public CostPriceItemValidationException(@NotNull RestoServerErrors resId) {
        // The localized message of resId is passed twice, as both message arguments of the parent.
        super(Err.class, null, ErrorGroup.BACK_WARN, null, resId, true,
            LocalizationUtil.getMessage(resId), LocalizationUtil.getMessage(resId));
    }
}
