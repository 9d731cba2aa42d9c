/*
 * Contract for the nomenclature exchange that the hierarchy service triggers.
 */
package resto.back.store.api;

public interface NomenclatureImporterClient {


    void doExchange();
}
