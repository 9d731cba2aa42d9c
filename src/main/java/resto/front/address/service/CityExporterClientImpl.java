package resto.front.address.service;

import resto.RestoException;

/**
 * Выгрузка городов в облачную службу. Её клиента в этой сборке нет, поэтому выгрузка завершается ошибкой.
 */
public class CityExporterClientImpl implements CityExporterClient {

    @Override
    public void doExchange() {
        // Every call throws. There is no fallback and no partial export.
        throw new RestoException("Cities export to the cloud service is not available in this build");
    }
}
