/*
 * Collects the names of classes marked ADDED in the model comparison, sorts them, and returns one
 * error listing them; a model with no added classes is valid.
 */
package resto.model.validators;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.stream.Collectors;

import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;
import resto.model.compare.ModelChangeInfo;

public class ModelClassesAddedValidator implements ModelItemValidator<ModelChangeInfo> {
    @Override
    public ValidationInfo validate(ModelChangeInfo itemChangeInfo) {
        // For example, added classes Zeta and Alpha produce the list "Alpha, Zeta".
        List<String> addedClasses = itemChangeInfo
                .getSubItems()
                .stream()
                .filter(classChangeInfo -> classChangeInfo.getChangeStatus() == ChangeStatus.ADDED)
                .map(classChangeInfo -> classChangeInfo.getNewItemInfo().getName())
                .sorted()
                .collect(Collectors.toList());

        if (addedClasses.isEmpty())
            return ValidationInfo.valid();

        return ValidationInfo.error("Добавлены следующие классы: %s", Joiner.on(", ").join(addedClasses));
    }
}
