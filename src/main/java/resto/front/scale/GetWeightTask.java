/*
 * Agent task that asks a scale device for a weight reading; it is answered with a
 * ScaleWeightResult.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class GetWeightTask extends ScaleRegisterTask<ScaleWeightResult> {
    protected GetWeightTask() {
        super();
    }

    public GetWeightTask(Guid deviceId) {
        super(deviceId);
    }
}
