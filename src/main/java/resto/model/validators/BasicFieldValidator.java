/*
 * Flags a field whose chosen property differs between the current and new versions of the model.
 * The value function picks that property from each FieldInfo. isChanged compares the two results
 * with Objects.equals. validate returns an error, built by the message function, only for entries
 * marked CHANGED.
 */
package resto.model.validators;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;

public class BasicFieldValidator implements ModelItemValidator<FieldChangeInfo> {

    @NotNull
    private final Function<FieldInfo, Object> validatedValueFunc;
    @NotNull
    private final Function<FieldChangeInfo, String> errorMessageFunc;

    public BasicFieldValidator(@NotNull Function<FieldInfo, Object> validatedValueFunc, @NotNull Function<FieldChangeInfo, String> errorMessageFunc) {
        this.validatedValueFunc = validatedValueFunc;
        this.errorMessageFunc = errorMessageFunc;
    }

    @Override
    public ValidationInfo validate(FieldChangeInfo fieldChangeInfo) {
        // The status test runs first, so the value function is applied to both sides only for
        // CHANGED entries. For example, FieldInfo::isNullable giving true on the current side and
        // false on the new side yields an error.
        if (fieldChangeInfo.getChangeStatus() == ChangeStatus.CHANGED && isChanged(fieldChangeInfo)) {
            return ValidationInfo.error(errorMessageFunc.apply(fieldChangeInfo));
        }
        return ValidationInfo.valid();
    }

    @Override
    public boolean isChanged(FieldChangeInfo fieldChangeInfo) {
        return !Objects.equals(validatedValueFunc.apply(fieldChangeInfo.getCurrentItemInfo()), validatedValueFunc.apply(fieldChangeInfo.getNewItemInfo()));
    }
}
