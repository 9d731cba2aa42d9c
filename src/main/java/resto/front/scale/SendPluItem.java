/*
 * One PLU record to upload to a scale: its identifiers, name, price, tare weight, expiration and
 * descriptive texts.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class SendPluItem {
    private Guid pluItemId;
    private long department;
    private long quickNo;
    private long itemNo;

    private String name;
    private long price;
    private long weightTare;
    private long expirationDate;
    private String description;
    private String foodValue;

    protected SendPluItem() {
    }
}
