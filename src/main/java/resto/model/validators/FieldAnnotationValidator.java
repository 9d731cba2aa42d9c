/*
 * Reports a change in one annotation-derived property of a field by wrapping BasicFieldValidator
 * with a message that names the annotation class. The same value function drives both the
 * comparison and the message, and a null result stands for the annotation being absent.
 */
package resto.model.validators;

import java.util.function.Function;

import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;

public class FieldAnnotationValidator implements ModelItemValidator<FieldChangeInfo> {

    private final BasicFieldValidator innerValidator;

    public FieldAnnotationValidator(Class<?> annotationClass, Function<FieldInfo, Object> validatedValueFunc) {
        // The message lambda applies the value function to both sides again. Null to non-null
        // reads as the annotation being added, non-null to null as it being removed, and anything
        // else prints both values. It only runs after isChanged found the values unequal, so two
        // nulls never reach it.
        innerValidator = new BasicFieldValidator(validatedValueFunc, fieldChangeInfo -> {
            Object oldValue = validatedValueFunc.apply(fieldChangeInfo.getCurrentItemInfo());
            Object newValue = validatedValueFunc.apply(fieldChangeInfo.getNewItemInfo());

            if (oldValue == null && newValue != null) {
                return String.format("Поле теперь помечено аннотацией %s", annotationClass.getCanonicalName());
            }
            if (oldValue != null && newValue == null) {
                return String.format("С поля снята аннотация %s", annotationClass.getCanonicalName());
            }
            return String.format("Значение аннотации %s изменено с %s на %s", annotationClass.getCanonicalName(), oldValue, newValue);
        });
    }

    @Override
    public ValidationInfo validate(FieldChangeInfo itemChangeInfo) {
        return innerValidator.validate(itemChangeInfo);
    }

    @Override
    public boolean isChanged(FieldChangeInfo itemChangeInfo) {
        return innerValidator.isChanged(itemChangeInfo);
    }
}
