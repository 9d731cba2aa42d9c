package resto.front.address.service;

/**
 * Клиент экспорта городов
 */
public interface CityExporterClient {
    /**
     * Осуществляет обмен городов
     */
    void doExchange();
}
