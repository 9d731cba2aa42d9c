/*
 * Exception raised when two reference entities share the value of a field, with a localized
 * message built from both entities and the first one's local id.
 */
package resto.salesdata;

import resto.DisplayableException;
import resto.db.PersistedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/**
 * Ошибка при загрузке своднего справочника
 *
 */
public class DuplicateReferenceItemsException extends DisplayableException {	
	public DuplicateReferenceItemsException(PersistedEntity entity1, PersistedEntity entity2) {
        super(LocalizationUtil.getMessage(RestoServerErrors.ReferenceElementsHaveSameValueOfField, entity1, entity2, entity1.getLocalId()));
    }
}
