package resto.back.store.api;

import resto.RestoException;

/**
 * Выгрузка номенклатуры в iikoBiz. Клиента iikoBiz в этой сборке нет, поэтому выгрузка завершается ошибкой.
 */
public class NomenclatureImporterClientImpl implements NomenclatureImporterClient {

    @Override
    public void doExchange() {
        throw new RestoException("Nomenclature upload to iikoBiz is not available in this build");
    }
}
