/*
 * Exposes two static operations under the remote service name surveyItems, and each fetches its
 * dependency from RestoServiceLocator at call time. saveSurveyItem unwraps a SurveyItem passed by
 * value, casts it to CachedEntity and merges it through the entity manager. setSurveyItemDeleted
 * loads an item by id through SurveyItemsDao and sets its deleted flag.
 */
package resto.front.survey;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

@RemoteService(name = "surveyItems")
public class SurveyItemsService {

    @Op
    public static void saveSurveyItem(final @Arg("city") @NotNull ByValue<SurveyItem> surveyItemByValue) throws DisplayableException {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.mergeSaveOrUpdate((CachedEntity) surveyItemByValue.value());
    }

    @Op
    public static void setSurveyItemDeleted(final @NotNull @Arg("cityId") Guid surveyItemId, final @Arg("deleted") boolean deleted){
        final SurveyItemsDao dao = RestoServiceLocator.get(SurveyItemsDao.class);
        SurveyItem item = dao.getSurveyItemById(surveyItemId);
        item.setDeleted(deleted);
    }
}
