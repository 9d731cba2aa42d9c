/*
 * Contract for a customer exchange, full or partial, that returns its outcome.
 */
package resto.back.store.api;

public interface CustomersImporterClient {

    CustomerImporterResult doExchange(boolean fullExchange);
}
