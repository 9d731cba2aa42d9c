/*
 * Per-terminal connection settings for the Pulsar device: control address, port and timeout, the
 * terminal id, and serial port and baud rate. It is a plain mutable holder with no validation and
 * no equals override, so instances compare by identity.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class PulsarTerminalSettings {
    private String controlAddress; // идентификация в качестве сервера
    /**
     * Port, timeout, COM port and baud rate are stored as given, with no range check.
     */
    private int controlPort;
    private int controlTimeout;
    private String terminalId; // идентификация в качестве клиента
    private int comPort;
    private int baudRate;

    /**
     * Empty constructor for the persistence loader.
     */
    protected PulsarTerminalSettings() {
    }

    public PulsarTerminalSettings(String controlAddress, int controlPort, int controlTimeout,
                                  String terminalId, int comPort, int baudRate) {
        this.controlAddress = controlAddress;
        this.controlPort = controlPort;
        this.controlTimeout = controlTimeout;
        this.terminalId = terminalId;
        this.comPort = comPort;
        this.baudRate = baudRate;
    }

    public String getControlAddress() {
        return controlAddress;
    }

    public void setControlAddress(String controlAddress) {
        this.controlAddress = controlAddress;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public int getControlTimeout() {
        return controlTimeout;
    }

    public void setControlTimeout(int controlTimeout) {
        this.controlTimeout = controlTimeout;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public int getComPort() {
        return comPort;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
}
