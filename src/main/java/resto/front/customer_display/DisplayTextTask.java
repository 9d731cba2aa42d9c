/*
 * Agent task carrying text for the display's four positions, with the top and bottom lines each
 * split into left and right, plus a maximum show time. Values are set once in the constructor and
 * only read through getters afterwards.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DisplayTextTask extends CustomerDisplayTask {

    private int maxShowTimeMillis;
    private String topLeft;
    private String topRight;
    private String bottomLeft;
    private String bottomRight;

    protected DisplayTextTask() {
    }

    /**
     * Strings are stored as given; the processor passes empty strings to blank the bottom line.
     */
    public DisplayTextTask(Guid deviceId, int maxShowTimeMillis, String topLeft, String topRight, String bottomLeft, String bottomRight) {
        super(deviceId);
        this.maxShowTimeMillis = maxShowTimeMillis;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    public int getMaxShowTimeMillis() {
        return maxShowTimeMillis;
    }

    public String getTopLeft() {
        return topLeft;
    }

    public String getTopRight() {
        return topRight;
    }

    public String getBottomLeft() {
        return bottomLeft;
    }

    public String getBottomRight() {
        return bottomRight;
    }
}
