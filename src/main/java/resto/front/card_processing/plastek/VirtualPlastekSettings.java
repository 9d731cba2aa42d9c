/*
 * Adds one terminal id string to PlastekSettings. It is null until set and is stored as given.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class VirtualPlastekSettings extends PlastekSettings {
    private String plastekTerminalId;

    public String getPlastekTerminalId() {
        return plastekTerminalId;
    }

    public void setPlastekTerminalId(String plastekTerminalId) {
        this.plastekTerminalId = plastekTerminalId;
    }

}
