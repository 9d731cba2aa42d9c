/*
 * Summarizes a set of production orders as four progress percentages, which are shown as one
 * localized status line. build counts distinct ordering departments, orders ready for shipment,
 * and linked documents that are shipped or received. It then turns each count into a percentage of
 * its own total through one shared math strategy. Instances come either from build or from the
 * no-argument constructor, which leaves every field null.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Entity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Pair;
import resto.utils.math.BigDecimalMathStrategy;

@DataClass
public class ConsolidatedOrderStatus {
    /**
     * The four percentages all go through this strategy, built with 2 and the default rounding
     * mode, so their rounding is consistent.
     */
    private static final BigDecimalMathStrategy MATH = new BigDecimalMathStrategy(2, BigDecimalMathStrategy.DEFAULT_ROUNDING_MODE);

    @NotNull private BigDecimal orderedPercent;
    @NotNull private BigDecimal readyForShipmentPercent;
    @NotNull private BigDecimal shippedPercent;
    @NotNull private BigDecimal receivedPercent;

    protected ConsolidatedOrderStatus() {
        this.orderedPercent = null;
        this.readyForShipmentPercent = null;
        this.shippedPercent = null;
        this.receivedPercent = null;
    }

    private ConsolidatedOrderStatus(@NotNull BigDecimal orderedPercent, @NotNull BigDecimal readyForShipmentPercent, @NotNull BigDecimal shippedPercent, @NotNull BigDecimal receivedPercent) {
        this.orderedPercent = orderedPercent;
        this.readyForShipmentPercent = readyForShipmentPercent;
        this.shippedPercent = shippedPercent;
        this.receivedPercent = receivedPercent;
    }

    @NotNull
    public static ConsolidatedOrderStatus build(@NotNull BigDecimal allDepartments, @NotNull Collection<ProductionOrderDocument> allOrders) {
        BigDecimal allOrdersCount = new BigDecimal(allOrders.size());

        // Orders without a source store are skipped. Several orders from stores of the same
        // department count once, because department ids are made distinct. For example, orders
        // from stores in departments A, A and B give 2.
        BigDecimal departments = allOrders.stream()
                .filter(o -> o.getStoreFrom() != null)
                .map(ProductionOrderDocument::getStoreFrom)
                .map(Store::getDepartment)
                .map(Entity::getId)
                .distinct()
                .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        BigDecimal ordersReadyForShipment = allOrders.stream()
                .filter(ProductionOrderDocument::isReadyForShipment)
                .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));
        
        // The linked documents of all orders are gathered into one list and paired with its size.
        // Both the shipped and received counts below filter that same list and share its size as
        // their denominator.
        Pair<BigDecimal, List<ProductionOrderLinkedDocument>> allLinkedDocuments = allOrders.stream()
                .flatMap(d -> d.getLinkedDocuments(false).stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(), c -> new Pair<>(new BigDecimal(c.size()), c)));

        BigDecimal shippedLinkedDocuments = allLinkedDocuments.getSecondStrict().stream()
                .filter(ProductionOrderLinkedDocument::isShipped)
                .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        BigDecimal receivedLinkedDocuments = allLinkedDocuments.getSecondStrict().stream()
                .filter(ProductionOrderLinkedDocument::isReceived)
                .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        // percent is called with the total first and the part second. With allDepartments 5 and 3
        // ordering departments, the call is percent(5, 3).
        BigDecimal orderedPercent = MATH.percent(allDepartments, departments);
        // The ready-for-shipment share is taken over all orders, including those without a source
        // store.
        BigDecimal readyForShipmentPercent = MATH.percent(allOrdersCount, ordersReadyForShipment);
        BigDecimal shippedPercent = MATH.percent(allLinkedDocuments.getFirstStrict(), shippedLinkedDocuments);
        BigDecimal receivedPercent = MATH.percent(allLinkedDocuments.getFirstStrict(), receivedLinkedDocuments);

        return new ConsolidatedOrderStatus(orderedPercent, readyForShipmentPercent, shippedPercent, receivedPercent);
    }

    @NotNull
    public String getLocalizedStatus() {
        // The percentages are passed in a fixed order (ordered, ready, shipped, received), which
        // must match the placeholders of the Consolidated_order_status message.
        return LocalizationUtil.getMessage(RestoServerResources.Consolidated_order_status,
                orderedPercent,
                readyForShipmentPercent,
                shippedPercent,
                receivedPercent);
    }

    @NotNull public BigDecimal getOrderedPercent() { return this.orderedPercent; }
    @NotNull public BigDecimal getReadyForShipmentPercent() { return this.readyForShipmentPercent; }
    @NotNull public BigDecimal getShippedPercent() { return this.shippedPercent; }
    @NotNull public BigDecimal getReceivedPercent() { return this.receivedPercent; }

    @Override
    public String toString() {
        return "ConsolidatedOrderStatus{" +
                "orderedPercent=" + orderedPercent +
                ", readyForShipmentPercent=" + readyForShipmentPercent +
                ", shippedPercent=" + shippedPercent +
                ", receivedPercent=" + receivedPercent +
                '}';
    }
}
