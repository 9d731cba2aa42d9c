package resto.back.store.api;

import resto.RestoException;

/**
 * Выгрузка номенклатуры в облачную службу. Её клиента в этой сборке нет, поэтому выгрузка завершается ошибкой.
 */
public class NomenclatureImporterClientImpl implements NomenclatureImporterClient {

    @Override
    public void doExchange() {
        // Always throws RestoException, so callers must handle the failure.
        throw new RestoException("Nomenclature upload to the cloud service is not available in this build");
    }
}
