/*
 * For a changed class, finds the inherited class names present in the current version but missing
 * from the new one and reports them in a single error. Gaining new ancestors is allowed, and
 * entries that are not CHANGED always pass.
 */
package resto.model.validators;

import com.google.common.base.Joiner;

import java.util.Set;
import java.util.TreeSet;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;

public class ClassInheritanceValidator implements ModelItemValidator<ClassChangeInfo> {
    @Override
    public ValidationInfo validate(ClassChangeInfo itemChangeInfo) {
        if (itemChangeInfo.getChangeStatus() == ChangeStatus.CHANGED) {
            final ClassInfo currentModelItem = itemChangeInfo.getCurrentItemInfo();
            final ClassInfo newModelItem = itemChangeInfo.getNewItemInfo();

            // TreeSet keeps the lost names sorted, so the joined list fills the localized
            // message's format slot in alphabetical order. For example, current {B, A, C} and new
            // {C} give "A, B".
            Set<String> lostInheritance = new TreeSet<>(currentModelItem.getInheritedClasses());
            lostInheritance.removeAll(newModelItem.getInheritedClasses());
            if (!lostInheritance.isEmpty()) {
                return ValidationInfo.error(
                        String.format(
                                LocalizationUtil.getMessage(RestoServerErrors.LostClassInheritance),
                                Joiner.on(", ").join(lostInheritance)
                        )
                );
            }
        }
        return ValidationInfo.valid();
    }
}
