/*
 * Turns the DiscountSums map of each sale event imported into the chain into separate
 * ItemSaleEventDiscount records. Each record gets a new Guid, a sign-adjusted sum and a discount
 * flag, and is saved at once. isNeedToBeInvoked decides which events are handled, and here it also
 * records each event in the ReplicationContext so that a subclass can skip it later. When any
 * record is made, the context is flagged to check such events in the database.
 */
package resto.front.order.discount.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.DiscountSums;
import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.front.card.DiscountCardType;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DecimalUtils;

public class ItemSaleEventDiscountProcessor extends AbstractDataProcessor<ItemSaleEvent> {

  protected ItemSaleEventDiscountProcessor() {
    super(ItemSaleEvent.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ItemSaleEvent ise, ReplicationContext ctx) {
    if (isNeedToBeInvoked(ise, ctx)) {
      DiscountSums discountSums = ise.getDiscountSums();
      if (discountSums == null) {
        return EntityReplicationAction.REPLICATE;
      }

      List<ItemSaleEventDiscount> discounts = Lists.newArrayList();
      for (Map.Entry<DiscountType, BigDecimal> entry : discountSums.getSums().entrySet()) {
        // An event is a storno when its dish amount is negative. This decides both the discount
        // flag and the sign of the stored sum.
        boolean storno = DecimalUtils.isNotNullAndNegative(ise.getDishAmount());
        boolean isDiscount = isDiscount(entry.getKey(), entry.getValue(), storno);
        BigDecimal sum = adjustSumSing(entry.getValue(), storno);
        ItemSaleEventDiscount d = new ItemSaleEventDiscount(ise, Guid.next(), entry.getKey(), sum, ise.getAmount(), isDiscount, 0);
        d.mergeSaveOrUpdate();

        discounts.add(d);
      }

      if (!discounts.isEmpty()) {
        ctx.setNeedCheckIseWithDiscountsInDb(true);
      }
    }

    return EntityReplicationAction.REPLICATE;
  }

  /**
   * For card types, a positive sum on a normal event or a negative sum on a storno counts as a
   * discount. A zero sum falls back to the negation of isIncrease. All other types use their own
   * isDiscount flag.
   */
  private static boolean isDiscount(@NotNull DiscountType discountType, @NotNull BigDecimal sum, boolean storno) {
    if (discountType instanceof DiscountCardType) {
      return DecimalUtils.isZero(sum) ? !discountType.isIncrease() :
          storno ? DecimalUtils.isNotNullAndNegative(sum) : DecimalUtils.isNotNullAndPositive(sum);
    } else {
      return discountType.isDiscount();
    }
  }

  protected boolean isNeedToBeInvoked(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {
    if (isImportingOnChain(ctx)) {
      ctx.addIseToItemsProcessedByItemSaleEventDiscountProcessor(ise);
      return true;
    }
    return false;
  }

  /**
   * Normal events get the absolute value and stornos get its negation. For example, -5 becomes 5
   * when not a storno, and 5 becomes -5 when it is one.
   */
  private static BigDecimal adjustSumSing(@NotNull BigDecimal sum, boolean storno) {
    if (DecimalUtils.isNotNullAndNegative(sum)) {
      // скидка со знаком "-"
      return storno ? sum : sum.negate();
    } else {
      return storno ? sum.negate() : sum;
    }
  }

  @Override
  public String getChangeId() {
    return ItemSaleEventDiscountProcessor.class.getSimpleName();
  }
}
