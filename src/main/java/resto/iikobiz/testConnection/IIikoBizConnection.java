package resto.iikobiz.testConnection;

public interface IIikoBizConnection {
    /**
     * The unit of this period is not fixed by this interface.
     */
    long getReplicationWithIikobizPeriod();

    int getIikoBizCustomersReplicationBatchSize();

    boolean isReplicationWithIikobizEnabled();

    //Checks if crmId exists in hardwarekit
    ConnectionTest testCrmId();

    //Checks if hardwareId exists
    ConnectionTest testHardwareId();

    //Checks if are any free mqClients
    ConnectionTest testRabbitMqConnection();

    //Checks if iikoBiz is registered and checkExchangeIsPossible function true
    ConnectionTest testIikoBizExchangeIsPossible();

    /**
     * Not run by either method of the connection service.
     */
    ConnectionTest testLicenseOrDeliveryTerminal();

    //Checks if rabbitMq consumers are in normal health state
    ConnectionTest testConsumersHealth();

    //Checks if external menu for rabbit is selected
    ConnectionTest testExternalMenu();

    //Checks if nomenclature has been uploaded to iiko.Biz
    ConnectionTest testNomenclatureUpload();

    ConnectionTest testCustomersExchange();

    ConnectionTest testStreetsUpload();

    /**
     * Not run by either method of the connection service.
     */
    ConnectionTest testMqChecker();
}
