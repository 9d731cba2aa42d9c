/*
 * Checks the new name of each added or changed field against PATTERN; removed fields pass.
 */
package resto.model.validators;

import java.util.regex.Pattern;

import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;

/**
 * Валидатор на корректность имени поля.
 */
public class FieldNamesValidator implements ModelItemValidator<FieldChangeInfo> {

    /**
     * The name must start with a lowercase ASCII letter and continue with ASCII letters or digits
     * only. With matches() the whole name must fit, so "orderId2" passes while "OrderId",
     * "order_id" and "" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("[a-z]([A-Z]|[a-z]|\\d)*");

    @Override
    public ValidationInfo validate(FieldChangeInfo itemChangeInfo) {
        switch (itemChangeInfo.getChangeStatus()) {
            case ADDED:
            case CHANGED:
                String fieldName = itemChangeInfo.getNewItemInfo().getName();
                return checkFieldName(fieldName) ? ValidationInfo.valid() :
                        ValidationInfo.error("Нестандартное имя поля: " + fieldName);
            default:
                return ValidationInfo.valid();
        }
    }

    public boolean checkFieldName(String fieldName) {
        return PATTERN.matcher(fieldName).matches();
    }
}
