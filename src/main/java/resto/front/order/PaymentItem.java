/*
 * Abstract persistent payment line. It holds a payment type of subtype T, an amount, a status that
 * starts at NEW, a prepay flag, a rollback flag, and optional counteragent and card data.
 * Subclasses build it either bare or from named call arguments. In the second case the type is
 * resolved by id through the EntityManager from the service locator.
 */
package resto.front.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.PaymentService;
import resto.front.payment.PaymentType;
import resto.utils.DecimalUtils;

/**
 * Сумма определенного вида оплаты.
 */
@DataClass
public abstract class PaymentItem<T extends PaymentType> extends Entity {

    private PaymentItemStatus status = PaymentItemStatus.NEW;

    private T type;

    /**
     * Kept separately from status and changed only through setPrepay.
     */
    private boolean prepay;

    private BigDecimal amount;

    /**
     * Флаг отката оплаты при завершении.
     */
    private boolean rollBackOnFinish;

    private Guid counteragentId;

    private AuthCardInfo cardInfo;

    protected PaymentItem() {
    }

    protected PaymentItem(Guid id) {
        super(id);
    }

    /**
     * counteragentId and cardInfo are optional arguments and may arrive as null. The PaymentType
     * loaded by typeId is cast to T without a type check.
     */
    protected PaymentItem(
            @Arg("id") Guid id,
            @Arg("typeId") Guid typeId,
            @Arg("amount") BigDecimal amount,
            @Arg(value = "counteragentId", req = false) Guid counteragentId,
            @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo) {
        super(id);
        final PaymentService paymentService = RestoServiceLocator.get(PaymentService.class);
        this.type = (T) RestoServiceLocator.get(EntityManager.class).get(PaymentType.class, typeId);
        this.amount = amount;
        this.counteragentId = counteragentId;
        this.cardInfo = cardInfo;
    }

    public T getType() {
        return type;
    }

    public void setType(T type) {
        this.type = type;
    }

    public boolean isRollBackOnFinish() {
        return rollBackOnFinish;
    }

    public void setRollBackOnFinish(boolean rollBackOnFinish) {
        this.rollBackOnFinish = rollBackOnFinish;
    }

    public PaymentItemStatus getStatus() {
        return status;
    }

    public void setStatus(PaymentItemStatus status) {
        this.status = status;
    }

    public Guid getCounteragentId() {
        return counteragentId;
    }

    public void setCounteragentId(Guid counteragentId) {
        this.counteragentId = counteragentId;
    }

    public AuthCardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(AuthCardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * Declared non-null. The raw field, which the protected constructors leave null, goes through
     * DecimalUtils.guardNulls instead of being returned directly.
     */
    @NotNull
    public BigDecimal getAmount() {
        return DecimalUtils.guardNulls(amount);
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public void setPrepay(boolean prepay) {
        this.prepay = prepay;
    }
}
