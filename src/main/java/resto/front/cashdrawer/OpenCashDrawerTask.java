/*
 * Agent task that asks a drawer to open; its reply is an OpenDrawerResult.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class OpenCashDrawerTask extends CashDrawerRegisterTask<OpenDrawerResult> {
    
    protected OpenCashDrawerTask() {
        super();
    }

    public OpenCashDrawerTask(Guid deviceId) {
        super(deviceId);
    }
}
