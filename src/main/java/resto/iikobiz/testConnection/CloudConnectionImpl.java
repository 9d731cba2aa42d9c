/*
 * Answers the cloud connection checks. The crmId and hardware id checks read the server license,
 * the two replication settings throw RestoException, and replication is reported as disabled.
 * Every other check returns a ConnectionTest that is already failed, with a fixed message and a
 * fail reason. Queue checks use RABBIT_MQ_CONNECTION as the reason and API checks use
 * RMS_API_CONNECTION. Some of these failures carry a null test type.
 */
package resto.iikobiz.testConnection;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.licensing.LicenseService;

/**
 * Проверки связи с облачной службой. Проверки crmId и hardwareId выполняются по лицензии сервера;
 * клиента облачной службы (очередей сообщений и её API) в этой сборке нет, поэтому остальные проверки
 * завершаются неуспешно с причиной отказа.
 */
public class CloudConnectionImpl implements IIikoBizConnection {

    private static final String NOT_AVAILABLE = "Connection to the cloud service is not available in this build";
    private static final String MQ_NOT_AVAILABLE = "Message queues of the cloud service are not available in this build";
    private static final String API_NOT_AVAILABLE = "API of the cloud service is not available in this build";

    @Override
    public long getReplicationWithIikobizPeriod() {
        // Both replication settings throw, while isReplicationWithIikobizEnabled returns false. A
        // caller that checks that flag first therefore need not read either setting.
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
        final ConnectionTest result = new ConnectionTest(ConnectionTestType.CRM_ID_CHECK);
        try {
            final String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
            // A missing crmId fails the test; otherwise the crmId itself becomes the success
            // message.
            if (crmId == null) {
                result.fail("CrmId is not set in the license", null);
            } else {
                result.setMessage(crmId);
            }
        } catch (RestoException e) {
            // A RestoException from the license lookup becomes a failed test with its message and
            // a null reason, instead of propagating.
            result.fail(e.getMessage(), null);
        }
        return result;
    }

    @Override
    public ConnectionTest testHardwareId() {
        final ConnectionTest result = new ConnectionTest(ConnectionTestType.HARDWARE_ID_CHECK);
        // An empty HARDWARE_IDS set fails the test. Otherwise all ids are joined; for example, ids
        // A and B give the message "A, B".
        if (LicenseService.HARDWARE_IDS.isEmpty()) {
            result.fail("No hardware id found", null);
        } else {
            result.setMessage(String.join(", ", LicenseService.HARDWARE_IDS));
        }
        return result;
    }

    @Override
    public ConnectionTest testRabbitMqConnection() {
        return failed(ConnectionTestType.RABBIT_MQ_CONNECTION, MQ_NOT_AVAILABLE, ConnectionFailReason.RABBIT_MQ_CONNECTION);
    }

    @Override
    public ConnectionTest testIikoBizExchangeIsPossible() {
        return failed(ConnectionTestType.IIKO_BIZ_EXCHANGE, MQ_NOT_AVAILABLE, ConnectionFailReason.RABBIT_MQ_CONNECTION);
    }

    @Override
    public ConnectionTest testLicenseOrDeliveryTerminal() {
        // This check, testExternalMenu and testMqChecker build their result with a null test type.
        return failed(null, API_NOT_AVAILABLE, ConnectionFailReason.RMS_API_CONNECTION);
    }

    @Override
    public ConnectionTest testConsumersHealth() {
        return failed(ConnectionTestType.CONSUMERS_HEALTH, MQ_NOT_AVAILABLE, ConnectionFailReason.RABBIT_MQ_CONNECTION);
    }

    @Override
    public ConnectionTest testExternalMenu() {
        return failed(null, API_NOT_AVAILABLE, ConnectionFailReason.RMS_API_CONNECTION);
    }

    @Override
    public ConnectionTest testNomenclatureUpload() {
        return failed(ConnectionTestType.NOMENCLATURE_UPLOAD, API_NOT_AVAILABLE, ConnectionFailReason.RMS_API_CONNECTION);
    }

    @Override
    public ConnectionTest testCustomersExchange() {
        return failed(ConnectionTestType.CUSTOMER_EXCHANGE, API_NOT_AVAILABLE, ConnectionFailReason.RMS_API_CONNECTION);
    }

    @Override
    public ConnectionTest testStreetsUpload() {
        return failed(ConnectionTestType.CITIES_STREETS_REGIONS_UPLOAD, API_NOT_AVAILABLE,
                ConnectionFailReason.RMS_API_CONNECTION);
    }

    @Override
    public ConnectionTest testMqChecker() {
        return failed(null, MQ_NOT_AVAILABLE, ConnectionFailReason.RABBIT_MQ_CONNECTION);
    }

    /**
     * Builds a ConnectionTest of the given type, which may be null, and marks it failed with the
     * message and reason before returning it.
     */
    private static ConnectionTest failed(@Nullable ConnectionTestType type, String message, ConnectionFailReason reason) {
        final ConnectionTest result = new ConnectionTest(type);
        result.fail(message, reason);
        return result;
    }
}
