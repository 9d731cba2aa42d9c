/*
 * Agent task telling a display to return to idle after timeToIdleMillis. The processor sends 0 to
 * clear at once and 5000 to clear after a delay.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DisplayIdleTask extends CustomerDisplayTask {

    int timeToIdleMillis;

    public DisplayIdleTask() {
    }

    public DisplayIdleTask(Guid deviceId, int timeToIdleMillis) {
        super(deviceId);
        this.timeToIdleMillis = timeToIdleMillis;
    }

    public int getTimeToIdleMillis() {
        return timeToIdleMillis;
    }
}
