/*
 * Device-level Pulsar settings: currency code, operation and verification timeouts, and the
 * address and port of the bank transaction server. The class is a mutable holder with setters and
 * no validation, and equals and hashCode cover these five fields plus the base DeviceSettings
 * state.
 */
package resto.front.card_processing.pulsar;

import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.devices.agent.DeviceSettings;

@DataClassEntityField
public class PulsarSettings extends DeviceSettings {

    /**
     * Kept as a string, in the same form as PulsarOperationData's currency code.
     */
    private String currencyCode;
    /**
     * Stored as given; no range or zero check is made here.
     */
    private int operationTimeout; // таймаут для выполнения операции
    private int verifyTimeout;  // таймаут для выполнения сверки итогов
    private String serverAddress; //  ip-адрес сервера обработки банковских транзакций
    private int serverPort;  // TCP-порт для подключения к серверу обработки банковских транзакций

    /**
     * Empty constructor for the persistence loader; fields keep defaults of null and zero.
     */
    protected PulsarSettings() {
    }

    public PulsarSettings(String currencyCode, int operationTimeout, int verifyTimeout, String serverAddress, int serverPort) {
        this.currencyCode = currencyCode;
        this.operationTimeout = operationTimeout;
        this.verifyTimeout = verifyTimeout;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    public int getVerifyTimeout() {
        return verifyTimeout;
    }

    public void setVerifyTimeout(int verifyTimeout) {
        this.verifyTimeout = verifyTimeout;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a PulsarSettings,
     * and base settings must also match through super.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PulsarSettings that = (PulsarSettings) o;
        // Primitive fields compare with ==, strings with Objects.equals, so two null addresses
        // count as equal.
        return operationTimeout == that.operationTimeout &&
                verifyTimeout == that.verifyTimeout &&
                serverPort == that.serverPort &&
                Objects.equals(currencyCode, that.currencyCode) &&
                Objects.equals(serverAddress, that.serverAddress);
    }

    @Override
    public int hashCode() {

        // Hashes the same fields equals compares, plus the base hash, so equal settings give equal
        // hash codes.
        return Objects.hash(super.hashCode(), currencyCode, operationTimeout, verifyTimeout, serverAddress, serverPort);
    }
}
