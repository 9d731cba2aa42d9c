/*
 * Requires a field that appears or disappears between versions to carry a default value.
 * ANNOTATIONS holds the simple names of the default annotations, joined once into
 * ANNOTATIONS_AS_STRING, and is used only to build the error text.
 */
package resto.model.validators;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.model.ChangeStatus;
import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;

public class FieldDefaultValueValidator implements ModelItemValidator<FieldChangeInfo> {

	public static final List<String> ANNOTATIONS = Arrays.asList(
			DefaultBool.class.getSimpleName(),
			DefaultNumber.class.getSimpleName(),
			DefaultString.class.getSimpleName(),
			DefaultNull.class.getSimpleName()
	);

    public static final String ANNOTATIONS_AS_STRING = Joiner.on(", ").join(ANNOTATIONS);

    @Override
    public ValidationInfo validate(FieldChangeInfo fieldChangeInfo) {
	    // A removed field passes if it has a default or is nullable. For example, a removed
	    // non-nullable field without a default fails.
	    if (fieldChangeInfo.getChangeStatus() == ChangeStatus.REMOVED && !fieldChangeInfo.getCurrentItemInfo().hasDefaultValue() && !fieldChangeInfo.getCurrentItemInfo().isNullable()) {
		    return ValidationInfo.error("Удалённое поле не имеет значения по умолчанию. Значение по умолчанию должно быть указано с помощью аннотаций: " + ANNOTATIONS_AS_STRING);
	    }
	    // An added field needs an explicit default even when it is nullable, so nullability does
	    // not replace a default here. CHANGED entries always pass.
	    if (fieldChangeInfo.getChangeStatus() == ChangeStatus.ADDED && !fieldChangeInfo.getNewItemInfo().hasDefaultValue()) {
		    return ValidationInfo.error("Добавленное поле не имеет значения по умолчанию. Значение по умолчанию должно быть указано с помощью аннотаций (даже если это null): " + ANNOTATIONS_AS_STRING);
	    }
        return ValidationInfo.valid();
    }
}
