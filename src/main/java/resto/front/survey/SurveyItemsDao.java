/*
 * Reads SurveyItem entities through the entity manager given at construction, either as a batch
 * filtered by revision or one by id.
 */
package resto.front.survey;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;

/**
 * Работа с данными SurveyItem
 */
public class SurveyItemsDao {

    private final EntityManager entityManager;

    public SurveyItemsDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public Collection<SurveyItem> getAllSurveyItems(int revision) {
        List<SurveyItem> result = Lists.newArrayList();
        for (SurveyItem item : entityManager.getAll(SurveyItem.class)) {
            // The test is strictly greater, so for revision 5 an item at 5 is skipped and one at 6
            // is returned. A value below every revision returns all items.
            if (item.getRevision() > revision) {
                result.add(item);
            }
        }
        return result;
    }

    @NotNull
    public SurveyItem getSurveyItemById(final @NotNull Guid surveyItemId){
        return entityManager.getStrict(SurveyItem.class, surveyItemId);
    }
}
