/*
 * Field annotation kept at runtime, tied to TransactionType by its Javadoc, that names additional
 * groups and gives replicated, editable and editable-field values; both flags default to
 * BooleanEnum.NULL and both arrays to empty.
 */
package resto.back.accounting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.utils.adapters.BooleanEnum;

/**
 * @see TransactionType
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface TransactionTypeSettings {
	TransactionTypeGroup[] additionalGroups() default {};

	BooleanEnum replicated() default BooleanEnum.NULL;

	BooleanEnum editable() default BooleanEnum.NULL;

	String[] editableFields() default {};
}
