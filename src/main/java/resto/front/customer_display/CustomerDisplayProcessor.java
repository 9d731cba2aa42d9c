/*
 * Declares the messages the checkout sends to a customer display: an item added or removed,
 * totals, change, discount or surcharge percentages, and clearing the screen now or after a delay.
 * STUB ignores every call, so callers can use a processor whether or not a display is configured.
 */
package resto.front.customer_display;

import java.math.BigDecimal;

import resto.back.store.Product;

public interface CustomerDisplayProcessor {
    void showOrderItem(Product dish, BigDecimal amount, BigDecimal newDishSum, BigDecimal totalSum);
    void showOrderItemDelete(Product dish, BigDecimal totalSum);
    void showTotalSum(BigDecimal totalSum);
    void showChangeSum(BigDecimal totalSum, BigDecimal changeSum);
    void showDiscount(BigDecimal totalSum, BigDecimal discountPercent);
    void showIncrease(BigDecimal totalSum, BigDecimal increasePercent);
    void clearText();
    void clearTextDelayed();

    /**
     * Shared no-op instance that CustomerDisplayProcessorFactory returns when no display is bound
     * to the terminal, so callers never need a null check.
     */
    CustomerDisplayProcessor STUB = new CustomerDisplayProcessor() {
        @Override
        public void showOrderItem(Product dish, BigDecimal amount, BigDecimal newDishSum, BigDecimal totalSum) {
        }

        @Override
        public void showOrderItemDelete(Product dish, BigDecimal totalSum) {
        }

        @Override
        public void showTotalSum(BigDecimal totalSum) {
        }

        @Override
        public void showChangeSum(BigDecimal totalSum, BigDecimal changeSum) {
        }

        @Override
        public void showDiscount(BigDecimal totalSum, BigDecimal discountPercent) {
        }

        @Override
        public void showIncrease(BigDecimal totalSum, BigDecimal increasePercent) {
        }

        @Override
        public void clearText() {
        }

        @Override
        public void clearTextDelayed() {
        }
    };
}
