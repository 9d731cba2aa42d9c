package resto.iikobiz;

import resto.RestoException;

/**
 * Проверка обмена между iikoNet и iikoBiz. Клиента очередей iikoBiz в этой сборке нет, поэтому проверка
 * даёт {@link CheckExchange#CHECK_DISABLED}, а создание очередей завершается ошибкой.
 */
public class IikoNetCheckExchangeClientImpl implements IikoNetCheckExchangeClient {

    private volatile CheckExchange exchangeIsPossible = CheckExchange.UNKNOWN;

    @Override
    public CheckExchange checkExchangeIsPossible() {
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
        throw new RestoException("iikoBiz message queues are not available in this build");
    }
}
