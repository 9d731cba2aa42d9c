package resto.back.store.api;

/**
 * Обмен покупателями с облачной службой. Её клиента в этой сборке нет, поэтому обмен возвращает результат с ошибкой.
 */
public class CloudCustomersExchanger implements CustomersImporterClient {

    @Override
    public CustomerImporterResult doExchange(boolean fullExchange) {
        return new CustomerImporterResult("Customers exchange with the cloud service is not available in this build");
    }
}
