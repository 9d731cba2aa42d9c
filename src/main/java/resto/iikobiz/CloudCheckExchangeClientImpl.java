package resto.iikobiz;

import resto.RestoException;

/**
 * Проверка обмена между облачными службами. Клиента их очередей сообщений в этой сборке нет, поэтому проверка
 * даёт {@link CheckExchange#CHECK_DISABLED}, а создание очередей завершается ошибкой.
 */
public class CloudCheckExchangeClientImpl implements IikoNetCheckExchangeClient {

    /**
     * Volatile so a state set by one thread is seen by threads calling getExchangeIsPossible.
     */
    private volatile CheckExchange exchangeIsPossible = CheckExchange.UNKNOWN;

    @Override
    public CheckExchange checkExchangeIsPossible() {
        // A check always ends in CHECK_DISABLED; the state is UNKNOWN only before the first check
        // or after a reset.
        exchangeIsPossible = CheckExchange.CHECK_DISABLED;
        return exchangeIsPossible;
    }

    @Override
    public CheckExchange getExchangeIsPossible() {
        return exchangeIsPossible;
    }

    @Override
    public void resetExchangeIsPossible() {
        exchangeIsPossible = CheckExchange.UNKNOWN;
    }

    @Override
    public void initializeQueues() {
        // Always throws, so callers never get queues.
        throw new RestoException("Message queues of the cloud service are not available in this build");
    }
}
