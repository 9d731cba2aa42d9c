/*
 * Upload outcome for one item: the PLU item id, a numeric status and a description of that status.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class SendPluItemResult {
    private Guid pluItemId;
    private int pluStatus;
    private String pluStatusDescription;
}
