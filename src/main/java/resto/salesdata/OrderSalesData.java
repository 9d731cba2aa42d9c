/*
 * Holds one order's payment event with its item sales, discounts and additions, and payment
 * transactions. recomputeAggregatedSums totals the payments by transaction type and the counted
 * items, then writes the order sum, the after-discount sum and the per-type amounts back into the
 * payment event. validate checks that each item can be routed to a store through the order's
 * section and the item's cooking place type, throwing a displayable error at the first gap.
 * isWriteoffOrder decides write-off status from the payment event's write-off payment type.
 */
package resto.salesdata;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.DisplayableException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Store;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.order.RemovalType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.order.discount.flyer.FlyerDiscountType;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.generated.RestoServerErrors;
import resto.utils.collect.AmountMap;

@DataClass
public class OrderSalesData {
    /**
     * Событие оплаты заказа.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OrderPaymentEvent paymentEvent;

    /**
     * Данные о продажах.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ItemSaleEvent> items;

    /**
     * Скидки и аддишаны к блюдам заказа.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ItemSaleEventDiscount> discountsAndAdditions;

    /**
     * Платежи по заказу.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<OrderPaymentTransaction> payments;

    /**
     * Leaves every field null, so the object must be filled through setters before
     * recomputeAggregatedSums or validate is called, or they throw NullPointerException.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OrderSalesData() {
        paymentEvent = null;
        items = null;
        discountsAndAdditions = null;
        payments = null;
    }

    public OrderSalesData(@org.jetbrains.annotations.NotNull OrderPaymentEvent paymentEvent,
                          @org.jetbrains.annotations.NotNull List<ItemSaleEvent> items,
                          @org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> discountsAndAdditions,
                          @org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> payments) {
        this.paymentEvent = paymentEvent;
        this.items = items;
        this.discountsAndAdditions = discountsAndAdditions;
        this.payments = payments;
    }

    @org.jetbrains.annotations.NotNull
    public OrderPaymentEvent getPaymentEvent() {
        return paymentEvent;
    }

    public void setPaymentEvent(@org.jetbrains.annotations.NotNull OrderPaymentEvent paymentEvent) {
        this.paymentEvent = paymentEvent;
    }

    @org.jetbrains.annotations.NotNull
    public List<ItemSaleEvent> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ItemSaleEvent> items) {
        this.items = items;
    }

    @org.jetbrains.annotations.NotNull
    public List<ItemSaleEventDiscount> getDiscountsAndAdditions() {
        return discountsAndAdditions;
    }

    public void setDiscountsAndAdditions(@org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> discountsAndAdditions) {
        this.discountsAndAdditions = discountsAndAdditions;
    }

    @org.jetbrains.annotations.NotNull
    public List<OrderPaymentTransaction> getPayments() {
        return payments;
    }

    public void setPayments(@org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> payments) {
        this.payments = payments;
    }

    /**
     * Обновляет поля {@link OrderPaymentEvent#orderSum} и {@link
     * OrderPaymentEvent#orderSumAfterDiscount} в соответствии с полученными
     * значениями
     */
    public void recomputeAggregatedSums() {
        AmountMap<TransactionType,BigDecimal> paymentByType = AmountMap.newInstance();
        // Amounts are accumulated per transaction type; when several payments carry a non-cash
        // payment type, the last one in the list is the one left on the event.
        for (OrderPaymentTransaction payment : getPayments()) {
            paymentByType.add(payment.getType(),
                    payment.getSum());
            PaymentType paymentType = payment.getPaymentType();
            if (paymentType instanceof NonCashPaymentType) {
                paymentEvent.setNonCashPaymentType((NonCashPaymentType) paymentType);
            }
        }
        // Closed prepayments and their returns are excluded from the paid sum: CASH 500 plus
        // PREPAY_CLOSED 200 totals 700, minus 200 leaves 500.
        BigDecimal paymentSum = paymentByType.sumOfItems().
                subtract(paymentByType.getAmount(TransactionType.PREPAY_CLOSED)).
                subtract(paymentByType.getAmount(TransactionType.PREPAY_CLOSED_RETURN));

        BigDecimal orderSum = ZERO;
        BigDecimal orderFinalSum = ZERO;
        for (ItemSaleEvent saleEvent : getItems()) {
            // Items with a deletion method are skipped unless their removal type belongs to a
            // flyer discount, in which case they still count toward the sums.
            if (saleEvent.getDeletionMethodId() != null && !isFlayer(saleEvent.getRemovalType()))
                continue;
            // При расчете итоговой суммы заказа используем итоговую сумму всех блюд
            orderFinalSum = orderFinalSum.add(saleEvent.getDishDiscountSum());
            orderSum = orderSum.add(saleEvent.getDishSum());
        }
        paymentEvent.setOrderSum(orderSum);
        paymentEvent.setOrderSumAfterDiscount(paymentSum);
        paymentEvent.setPaymentByType(paymentByType.getAmounts());
    }

    private boolean isFlayer(RemovalType removalType) {
        if (removalType == null)
            return false;

        // Loads all non-deleted flyer discount types on every call, so the entity manager is
        // queried once per removed item; matching uses equals on the removal type.
        List<FlyerDiscountType> flyerTypes = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(FlyerDiscountType.class);
        for (FlyerDiscountType flyerDiscountType : flyerTypes) {
            if (flyerDiscountType.getRemovalType().equals(removalType))
                return true;
        }
        return false;
    }

    /**
     * Выполняет проверку корректности введенных данных.
     */
    public void validate() {
        // The section check sits inside the loop, so an order with no items passes validation even
        // without a section.
        for (ItemSaleEvent saleEvent : items) {
            RestaurantSection restaurantSection = paymentEvent.getRestaurantSection();
            if (restaurantSection == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_section_not_specified,
                        paymentEvent.getOrderNum());
            }

            CookingPlaceType placeType = saleEvent.getCookingPlaceType();
            if (placeType == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_not_specified,
                        saleEvent.getDishInfo().getName());
            }

            // The cooking place is resolved from the order's section by the item's type, and that
            // place must also have a default store.
            RestaurantSection cookingPlace = restaurantSection.getCookingPlaceByType(placeType);

            if (cookingPlace == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_type_place_is_not_specified_for_section,
                        placeType.getName(), restaurantSection.getName());
            }

            Store store = cookingPlace.getDefaultStore();
            if (store == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_type_store_not_specified,
                        placeType.getName(), restaurantSection.getName());
            }
        }
    }

    /**
     * @return true, если это списание, false иначе
     */
    public boolean isWriteoffOrder() {
        // No write-off payment type means false; a non-configurable write-off type always counts,
        // and a configurable one counts only when its base type is a WriteoffPaymentType.
        OrderPaymentEvent event = getPaymentEvent();
        if (event.getWriteoffPaymentType() != null) {
            if (event.getWriteoffPaymentType() instanceof ConfigurablePaymentType) {
                ConfigurablePaymentType configurablePaymentType = (ConfigurablePaymentType) event.getWriteoffPaymentType();
                return configurablePaymentType.getBasePaymentType() instanceof WriteoffPaymentType;
            } else {
                return true;
            }
        }
        return false;
    }
}
