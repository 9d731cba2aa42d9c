/*
 * Contract for validators at one change level. isChanged defaults to false unless a validator
 * overrides it.
 */
package resto.model.validators;

import resto.model.ValidationInfo;
import resto.model.compare.ItemChangeInfo;

public interface ModelItemValidator<T extends ItemChangeInfo<?, ?, ?>> {
    ValidationInfo validate(T itemChangeInfo);

    default boolean isChanged(T itemChangeInfo) {
        return false;
    }
}
