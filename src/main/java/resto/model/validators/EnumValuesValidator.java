/*
 * For a class that changed and is an enum in both versions, compares the two value sets and
 * returns one error listing the added and removed values. An enum whose current version has no
 * values is never reported, whatever the new version holds.
 */
package resto.model.validators;

import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Set;

import resto.model.ChangeStatus;
import resto.model.EnumInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;

public class EnumValuesValidator implements ModelItemValidator<ClassChangeInfo> {
    @Override
    public ValidationInfo validate(ClassChangeInfo itemChangeInfo) {
        // The instanceof checks guard the casts below. A conversion between class and enum falls
        // through to valid here; the registry runs ClassEnumConvertValidator for that case.
        if (
                itemChangeInfo.getChangeStatus() == ChangeStatus.CHANGED &&
                        itemChangeInfo.getCurrentItemInfo() instanceof EnumInfo &&
                        itemChangeInfo.getNewItemInfo() instanceof EnumInfo
                ) {

            final EnumInfo currentModelItem = (EnumInfo) itemChangeInfo.getCurrentItemInfo();
            final EnumInfo newModelItem = (EnumInfo) itemChangeInfo.getNewItemInfo();
            
            if (!currentModelItem.getValues().isEmpty()) {
	            // These are two set differences. For example, current {A, B} and new {B, C} give
	            // deletedValues {A} and newValues {C}. The message then lists added [C] before
	            // removed [A], with names in HashSet order rather than declaration order.
	            Set<String> deletedValues = new HashSet<>(currentModelItem.getValues());
	            deletedValues.removeAll(newModelItem.getValues());
	            Set<String> newValues = new HashSet<>(newModelItem.getValues());
	            newValues.removeAll(currentModelItem.getValues());
	
	            // Because sets are compared, reordering values without adding or removing any
	            // passes.
	            if(!deletedValues.isEmpty() || !newValues.isEmpty()) {
		            StringBuilder verdict = new StringBuilder("Значения ENUMа были изменены!");
		            if(!newValues.isEmpty()) {
			            verdict.append(" Добавлены значения [");
			            verdict.append(Joiner.on(", ").join(newValues)).append("];");    
		            }
		            if(!deletedValues.isEmpty()) {
			            verdict.append(" Удалены значения [");
			            verdict.append(Joiner.on(", ").join(deletedValues)).append("];");
		            }
                    return ValidationInfo.error(verdict.toString());
	            }
            }
        }
        return ValidationInfo.valid();
    }
}
