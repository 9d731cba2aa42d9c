/*
 * Client contract for checking, reading and resetting exchange availability.
 */
package resto.iikobiz;

public interface IikoNetCheckExchangeClient {

    CheckExchange checkExchangeIsPossible();

    CheckExchange getExchangeIsPossible();

    void resetExchangeIsPossible();

    void initializeQueues();
}
