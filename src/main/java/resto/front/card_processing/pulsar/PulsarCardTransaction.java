package resto.front.card_processing.pulsar;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

/**
 * Транзакция обработки банковских карт 'Пульсар'.
 * 
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("Pulsar")
public class PulsarCardTransaction extends CardTransaction {

    /**
     * Данные выполнения операции от процессинга (ответ процессинга).
     */
    @Embedded
    private PulsarOperationData operationData;

    /**
     * Конструктор для Онейроса.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public PulsarCardTransaction() {
    }

    /**
     * Конструктор для внутреннего использования.
     * 
     * @param id
     *            идентификатор транзакции
     * @param orderId
     *            идентификатор заказа, к которому привязана данная транзакция
     * @param paymentSystem
     *            тип банковской карты, которой был произведен платеж
     * @param type
     *            тип транзакции
     * @param creationTime
     *            время создания транзакции
     * @param sum
     *            сумма транзакции
     */
    public PulsarCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type,
                                 Date creationTime, BigDecimal sum) {
        super(id, orderId, paymentSystem, type, creationTime, sum);
    }

    public PulsarOperationData getOperationData() {
        return operationData;
    }

    /**
     * update() is called so that the changed response data is written with the entity. Setting the
     * field directly would skip this.
     */
    public void setOperationData(PulsarOperationData operationData) {
        this.operationData = operationData;
        this.update();
    }
}
