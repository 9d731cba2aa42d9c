/*
 * Reports a changed field as soon as one of its type sub-entries has any status other than
 * NOT_CHANGED. The first such entry ends the loop, and added or removed fields pass.
 */
package resto.model.validators;

import resto.model.ChangeStatus;
import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;
import resto.model.compare.TypeChangeInfo;

public class FieldTypeChangeValidator implements ModelItemValidator<FieldChangeInfo> {
    @Override
    public ValidationInfo validate(FieldChangeInfo fieldChangeInfo) {
        if (fieldChangeInfo.getChangeStatus() == ChangeStatus.CHANGED) {
            for (TypeChangeInfo typeChangeInfo : fieldChangeInfo.getSubItems()) {
                if (typeChangeInfo.getChangeStatus() != ChangeStatus.NOT_CHANGED)
                    return ValidationInfo.error("Изменился тип поля");
            }
        }
        return ValidationInfo.valid();
    }

}
