/*
 * Per-terminal settings carried by every PlastekTask: an autonomous-mode flag and a terminal
 * identifier. Both can be changed after construction through their setters.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekTerminalSettings {

    protected PlastekTerminalSettings() {
    }

    public PlastekTerminalSettings(boolean standalone, String terminalId) {
        this.standalone = standalone;
        this.terminalId = terminalId;
    }

    // автономный режим
    private boolean standalone;

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    // идентификатор терминала
    private String terminalId;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
