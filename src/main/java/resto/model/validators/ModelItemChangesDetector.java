/*
 * Contract for comparing a current and a new model item into change info.
 */
package resto.model.validators;

import resto.model.AbstractInfo;
import resto.model.compare.ItemChangeInfo;

public interface ModelItemChangesDetector<T extends AbstractInfo> {
    ItemChangeInfo compare(T currentItem, T newItem);
}
