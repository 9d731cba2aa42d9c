package resto.tools.dos;

import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * RPC сервис для тестирования на блокировки.
 */
@RemoteService(name = "lockTest")
public class LockTestService {

    //не проверяем на использование, вызывается из стресс-тестов
    @IgnoreUsageCheck("StressTests: resto.delivery.RestoExecutorDeliveryExchangeTest")
    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public static void lockRestoExecutor(@Arg("lockTimeMillis") int lockTimeMillis) {
        // Holds the entity manager's transaction for lockTimeMillis so that concurrent work
        // needing it has to wait; called from stress tests.
        LockTestUtil.lockUsingSleep(lockTimeMillis,
                LockTestUtil.Target.ENTITY_MANAGER.getExecutor());
    }
}
