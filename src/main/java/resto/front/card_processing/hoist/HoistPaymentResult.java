/*
 * Successful payment result that carries the operation time and sum from the remote reply, tagged
 * with the driver's device id. HoistItemCallback writes its operation time into the
 * HoistCardTransaction.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;
import resto.utils.DateUtils;

public class HoistPaymentResult extends AgentOkDeviceResult {

    private Date hoistOperationTime;
    private BigDecimal summa;

    public HoistPaymentResult(Guid deviceId, Date hoistOperationTime, BigDecimal summa) {
        super(deviceId);
        this.hoistOperationTime = DateUtils.copyDate(hoistOperationTime);
        this.summa = summa;
    }

    public Date getHoistOperationTime() {
        return hoistOperationTime;
    }

    public BigDecimal getSumma() {
        return summa;
    }
}
