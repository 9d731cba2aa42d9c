package resto.back.store.api;

/**
 * Обмен покупателями с iikoBiz. Клиента iikoBiz в этой сборке нет, поэтому обмен возвращает результат с ошибкой.
 */
public class IikoBizCustomersExchanger implements CustomersImporterClient {

    @Override
    public CustomerImporterResult doExchange(boolean fullExchange) {
        return new CustomerImporterResult("Customers exchange with iikoBiz is not available in this build");
    }
}
