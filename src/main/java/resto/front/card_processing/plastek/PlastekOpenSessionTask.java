/*
 * Task to open a session with the host. It adds no fields to PlastekTask and yields a
 * PlastekOpenSessionResult.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekOpenSessionTask extends PlastekTask<PlastekOpenSessionResult> {

    @ConstructorWithoutArgs(publicInSharp=true)	
    protected PlastekOpenSessionTask() {
    }

    public PlastekOpenSessionTask(Guid deviceId, PlastekTerminalSettings terminalSettings) {
        super(deviceId, terminalSettings);
    }

}
