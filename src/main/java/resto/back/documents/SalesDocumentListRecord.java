package resto.back.documents;

import java.math.BigDecimal;

import resto.db.DataClass;

/**
 * Запись в списке документов продаж
 */
@DataClass
public class SalesDocumentListRecord extends OutgoingDocumentListRecord {
    
    /**
     * Сумма всех скидок по этому документу
     */
    private BigDecimal discountSum = BigDecimal.ZERO;

    /**
     * Сумма себестоимости по этому документу
     */
    private BigDecimal selfPriceSum = BigDecimal.ZERO;

    /**
     * Both sums start at zero, so a record with no discounts or cost reports zero rather than
     * null.
     */
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    /**
     * No null check; a null set here replaces the zero default.
     */
    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public BigDecimal getSelfPriceSum() {
        return selfPriceSum;
    }

    public void setSelfPriceSum(BigDecimal selfPriceSum) {
        this.selfPriceSum = selfPriceSum;
    }

}
