package resto.frontnet;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Сервис для управления списками доступных для продажи товаров/блюд.
 */
@RemoteService(name = "frontBalances")
public class FrontBalancesService {

    /**
     * Переключение на работу с балансами (стоп-листами) для групп (или наоборот)
     */
    @Op
    @NotTransacted
    public static void setStopListMode(@Arg(value = "useStopListForGroup") boolean useStopListForGroup) {
        // The operation is @NotTransacted, so the transaction is opened here. It covers both
        // getInstance, which may create and save the list, and the mode switch.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> FrontBalances.getInstance().setStopListMode(useStopListForGroup));
    }

}
