/*
 * Contract for requesting a cash drawer's status through a callback.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.agent.Callback;

@DataClass
public interface ICashDrawerCommonTask {
    
    void getCashDrawerStatus(Callback<? super CashDrawerResult> callback);
}
