package resto.devices.agent;

import resto.db.DataClass;

/**
 * Статус требуется ли запуск сканирования.
 */
@DataClass
public class AgentOkNeedStartDeviceResult extends AgentOkDeviceResult {
    /**
     * Status (result of device query).
     */
    public boolean startRequested;

    /**
     * Внутренний конструктор.
     */
    protected AgentOkNeedStartDeviceResult() {
    }

    /**
     * Конструктор.
     *
     * @param startRequested флаг, требуется ли запуск сканирования.
     */
    public AgentOkNeedStartDeviceResult(boolean startRequested) {
        // Sets only the flag. The device id stays null because the superclass no-argument
        // constructor is used.
        this.startRequested = startRequested;
    }
}
