package resto.iikobiz.testConnection;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Проверки связи с iikoBiz. Клиента iikoBiz (очередей сообщений и облачных служб) в этой сборке нет,
 * поэтому обмен выключен и каждая проверка завершается неуспешно.
 */
public class IikoBizConnectionImpl implements IIikoBizConnection {

    private static final String NOT_AVAILABLE = "Connection to iikoBiz is not available in this build";

    @Override
    public long getReplicationWithIikobizPeriod() {
        throw new RestoException(NOT_AVAILABLE);
    }

    @Override
    public int getIikoBizCustomersReplicationBatchSize() {
        throw new RestoException(NOT_AVAILABLE);
    }

    @Override
    public boolean isReplicationWithIikobizEnabled() {
        return false;
    }

    @Override
    public ConnectionTest testCrmId() {
        return failed(ConnectionTestType.CRM_ID_CHECK);
    }

    @Override
    public ConnectionTest testHardwareId() {
        return failed(ConnectionTestType.HARDWARE_ID_CHECK);
    }

    @Override
    public ConnectionTest testRabbitMqConnection() {
        final ConnectionTest result = failed(ConnectionTestType.RABBIT_MQ_CONNECTION);
        result.setConnectionFailReason(ConnectionFailReason.RABBIT_MQ_CONNECTION);
        return result;
    }

    @Override
    public ConnectionTest testIikoBizExchangeIsPossible() {
        return failed(ConnectionTestType.IIKO_BIZ_EXCHANGE);
    }

    @Override
    public ConnectionTest testLicenseOrDeliveryTerminal() {
        return failed(null);
    }

    @Override
    public ConnectionTest testConsumersHealth() {
        return failed(ConnectionTestType.CONSUMERS_HEALTH);
    }

    @Override
    public ConnectionTest testExternalMenu() {
        return failed(null);
    }

    @Override
    public ConnectionTest testNomenclatureUpload() {
        return failed(ConnectionTestType.NOMENCLATURE_UPLOAD);
    }

    @Override
    public ConnectionTest testCustomersExchange() {
        return failed(ConnectionTestType.CUSTOMER_EXCHANGE);
    }

    @Override
    public ConnectionTest testStreetsUpload() {
        return failed(ConnectionTestType.CITIES_STREETS_REGIONS_UPLOAD);
    }

    @Override
    public ConnectionTest testMqChecker() {
        return failed(null);
    }

    private static ConnectionTest failed(@Nullable ConnectionTestType type) {
        final ConnectionTest result = new ConnectionTest(type);
        result.setSuccess(false);
        result.setMessage(NOT_AVAILABLE);
        return result;
    }
}
