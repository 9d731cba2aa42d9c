/*
 * Reports an error when a changed class is an enum in one version but not in the other, that is,
 * when exactly one of its current and new ClassInfo is an EnumInfo.
 */
package resto.model.validators;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.EnumInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;

public class ClassEnumConvertValidator implements ModelItemValidator<ClassChangeInfo> {
    @Override
    public ValidationInfo validate(ClassChangeInfo itemChangeInfo) {
        // Only CHANGED entries are checked. Added and removed classes fall through to valid.
        if (itemChangeInfo.getChangeStatus() == ChangeStatus.CHANGED) {
            final ClassInfo currentModelItem = itemChangeInfo.getCurrentItemInfo();
            final ClassInfo newModelItem = itemChangeInfo.getNewItemInfo();

            // The two conditions exclude each other, so at most one error is returned. Each
            // direction uses its own localized message, and an unchanged enum-ness on both sides
            // passes.
            if (!(currentModelItem instanceof EnumInfo) && newModelItem instanceof EnumInfo) {
                return ValidationInfo.error(
                        LocalizationUtil.getMessage(RestoServerErrors.ENUMHasBeenConvertedToCLASS)
                );
            }

            if (currentModelItem instanceof EnumInfo && !(newModelItem instanceof EnumInfo)) {
                return ValidationInfo.error(
                        LocalizationUtil.getMessage(RestoServerErrors.CLASSHasBeenConvertedToENUM)
                );
            }
        }
        return ValidationInfo.valid();
    }
}
