/*
 * Agent task that asks for a drawer's state; its reply is a CashDrawerResult.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class CheckCashDrawerTask extends CashDrawerRegisterTask<CashDrawerResult> {
    
    protected CheckCashDrawerTask() {
        super();
    }

    public CheckCashDrawerTask(Guid deviceId) {
        super(deviceId);
    }
}
