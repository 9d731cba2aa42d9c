/*
 * Payment item for voucher payment types that also records how many vouchers were used.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.VoucherPaymentType;

@DataClass
public class VoucherPaymentItem extends SimplePaymentItem<VoucherPaymentType> {
    /**
     * Количество ваучеров.
     */
    private int vouchersNum;

    protected VoucherPaymentItem() {
    }

    /**
     * Only the id is set here; vouchersNum stays 0 until setVouchersNum is called.
     */
    public VoucherPaymentItem(Guid id) {
        super(id);
    }

    /**
     * Named-argument constructor: it takes no counteragent and passes null for it, cardInfo is
     * optional, and vouchersNum is required.
     */
    protected VoucherPaymentItem(@Arg("id") Guid id,
                              @Arg("typeId") Guid typeId,
                              @Arg("amount") BigDecimal amount,
                              @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo,
                              @Arg("vouchersNum") int vouchersNum) {
        super(id, typeId, amount, null, cardInfo);
        this.vouchersNum = vouchersNum;
    }

    public int getVouchersNum() {
        return vouchersNum;
    }

    public void setVouchersNum(int vouchersNum) {
        this.vouchersNum = vouchersNum;
    }


}
