package resto.back.store.recompute.service.slidingavg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import resto.RestoException;
import resto.StartedServer;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

/** Принудительный пересчёт себестоимостей (correctAllCosts) на запущенном сервере. */
public class CostCorrectionHelperTest {

    @Test
    public void forcedRunWithUnknownStoreNameLeavesExecutorThreadUnforced() throws Exception {
        StartedServer.start();
        try {
            CostCorrectionHelper.correctAllCosts(false, true, false, false, "no store has this name", null, null);
            fail("store lookup must fail");
        } catch (RestoException expected) {
            // склад не найден
        }
        // транзакция шла в потоке RestoExecutor; следующие задачи этого потока не должны считаться принудительными
        assertFalse(RestoServiceLocator.get(RestoExecutor.class).execNow(() -> CostCorrectionHelper.isForceCostCorrection()));
    }
}
