/*
 * Handles storno sale events (negative dish amount) imported into the chain that the parent's pass
 * left unrecorded in the context, reusing the parent's record creation for them. Unlike the
 * parent, its check records nothing.
 */
package resto.front.order.discount.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.utils.DecimalUtils;

@MultipleChangeIdUsage(usageCount = 2)
public final class MissingItemSaleEventDiscountProcessor extends ItemSaleEventDiscountProcessor {

  @Override
  protected boolean isNeedToBeInvoked(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {
    return isImportingOnChain(ctx) && !ctx.isIseAlreadyProcessedByItemSaleEventDiscountProcessor(ise) && DecimalUtils.isNotNullAndNegative(ise.getDishAmount());
  }

  @Override
  @NotNull
  public String getChangeId() {
    return "PermissionTechnologistPlanBackCompatibilityProcessor";
  }
}
