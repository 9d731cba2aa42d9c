/*
 * Requests closing a Plastek session for one cash desk shift. It passes the device id and terminal
 * settings to PlastekTask and is typed to PlastekCloseSessionResult.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Задача для закрытия сессии.
 */
@DataClass
public class PlastekCloseSessionTask extends PlastekTask<PlastekCloseSessionResult> {

    private int shiftId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekCloseSessionTask() {
    }

    public PlastekCloseSessionTask(Guid deviceId, PlastekTerminalSettings terminalSettings, int shiftId) {
        super(deviceId, terminalSettings);
        // The shift id is stored as given, without any range check.
        this.shiftId = shiftId;
    }

    /** Идентификатор смены на кассе. */
    public int getShiftId() {
        return shiftId;
    }
}
