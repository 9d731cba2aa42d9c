/*
 * Mutable holder for one document line, filled through setters and then read by a processor. The
 * amount and money getters pass values through DecimalUtils.guardNulls, while setters store
 * whatever they are given, including null. The VAT rate is assigned only when the given processor
 * supports VAT.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.WithSplitVat;
import resto.utils.DecimalUtils;

/**
 * Представляет позицию документа вне зависимости от типа документа.
 */
class ItemStub implements WithSplitVat {
    private Store store;
    private Product product;
    private ProductSize productSize;
    /**
     * Has no default, and its getter returns the raw field, so it can be null.
     */
    private BigDecimal amountFactor;
    /**
     * Stays zero when the processor rejects VAT.
     */
    private BigDecimal ndsPercent = BigDecimal.ZERO;
    private boolean splitVat;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal sum = BigDecimal.ZERO;
    private BigDecimal discountSum = BigDecimal.ZERO;
    private BigDecimal ndsSum = BigDecimal.ZERO;


    /**
     * Every field is set through setters after construction.
     */
    protected ItemStub() {
    }

    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }


    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    /**
     * Проверяет, поддерживает ли процессор НДС и устанавливает ставку НДС если поддерживает
     */
    public void setNdsPercentIfSupported(BigDecimal ndsPercent, @NotNull DocumentProcessor<?, ?, ?, ?> documentProcessor) {
        // For example, InternalTransferProcessor returns false, so the rate stays at its default
        // zero.
        if (documentProcessor.isNdsSupported()){
            this.ndsPercent = ndsPercent;
        }
    }

    @Override
    public boolean isSplitVat() {
        return this.splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }



    @NotNull
    public BigDecimal getAmount() {
        // A null passed to setAmount is not returned as-is, because reads go through guardNulls.
        return DecimalUtils.guardNulls(this.amount);
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }


    @NotNull
    public BigDecimal getSum() {
        return DecimalUtils.guardNulls(this.sum);
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(this.discountSum);
    }

    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @NotNull
    public BigDecimal getNdsSum() {
        return DecimalUtils.guardNulls(this.ndsSum);
    }

    public void setNdsSum(BigDecimal ndsSum) {
        this.ndsSum = ndsSum;
    }
}
