/*
 * Checks assembly charts in both directions of chain replication. On export, it lists up to
 * MAX_SHOWN_ITEMS items that carry a product size specification and throws a displayable error
 * naming the target department, unless that list is empty and the strategy is COMMON. On import,
 * it forces the COMMON strategy and logs a warning when a stored chart with another strategy is
 * overwritten. All other cases go to the base processor.
 */
package resto.front.processing.compatibility;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.AssemblyChart;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * При репликации на старую версию RMS запрещает отправку техкарт со сборкой по размерам.
 * Исключение: часть по размерам - это пустой набор строк, а стратегия сборки общая.
 * При приеме со старой версии сбрасывает стратегию сборки на общую.
 */
public class AssemblyChartProductSizeCompatibilityProcessor extends AbstractDataProcessor<AssemblyChart> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Caps how many sized items are written into the error text, and items beyond it are not
     * shown.
     */
    public static final int MAX_SHOWN_ITEMS = 10;
    public static final String CHANGE_ID = "AssemblyChartProductSizeCompatibilityProcessor";

    public AssemblyChartProductSizeCompatibilityProcessor() {
        super(AssemblyChart.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        // replication to older versions
        if (isExportingOnChain(replicationContext)) {
            // Each line reads name(number)(size short name) followed by the input amount. The
            // limit applies after the filter, so only sized items count toward it.
            String notSupportedItems = entity.getItems().stream()
                    .filter(i -> i.getProductSizeSpecification() != null)
                    .limit(MAX_SHOWN_ITEMS)
                    .map(i -> MessageFormat.format("{0}({1})({2}) {3}",
                            i.getProduct().getName(), i.getProduct().getNum(), Objects.requireNonNull(i.getProductSizeSpecification()).getShortName(), i.getAmountIn()))
                    .collect(Collectors.joining("\n"));
            // A non-COMMON strategy blocks export even when no item is sized, and the error then
            // shows an empty item list.
            if (notSupportedItems.isEmpty() &&
                    entity.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON) {
                return EntityReplicationAction.REPLICATE;
            }

            // requireNonNull throws if the target has no RMS department, before any error text is
            // built.
            DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_AssemblyChartWithProductSize_title, BrandInfo.SERVER_INSTANCE)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_AssemblyChartWithProductSize_text,
                            department.getName(), department.getDepartmentId(), entity.getProduct(),
                            DateUtils.DATE_FORMAT.format(entity.getDateFrom()), notSupportedItems, BrandInfo.SERVER_INSTANCE))
                    .cause(null);
        }

        // replication from older versions
        if (isImportingOnChain(replicationContext)) {
            // The stored copy is read before the strategy is overwritten, so the warning reflects
            // what the database held.
            AssemblyChart existing = RestoServiceLocator.get(EntityManager.class).get(AssemblyChart.class, entity.getId());
            if (existing != null &&
                    existing.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON) {
                LOG.warn.format("Product size specific items of assembly chart are lost: %s", entity);
            }
            entity.setProductSizeAssemblyStrategy(ProductSizeAssemblyStrategy.COMMON);
            return EntityReplicationAction.REPLICATE;
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
