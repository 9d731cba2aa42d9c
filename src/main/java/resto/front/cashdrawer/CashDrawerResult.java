/*
 * Reply data for a drawer status check: whether the drawer is healthy and whether it is open. Both
 * flags are false until their setters are called.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

/**
 * Результат опроса состояния шкафа
 * 
 */
@DataClass
public class CashDrawerResult extends AgentOkDeviceResult {

    private boolean health;
    private boolean isOpened;

    protected CashDrawerResult() {
        super();
    }

    public boolean getHealth() {
        return health;
    }

    public void setHealth(final boolean health) {
        this.health = health;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(final boolean isOpened) {
        this.isOpened = isOpened;
    }
}
