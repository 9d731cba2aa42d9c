/*
 * Runs as a replication processor on TreeMenuChangeDocument and acts only when isExportingOnChain
 * reports a chain export. In that case it looks for size-specific items that target the receiving
 * department and are included, either generally or for any category. If any exist, the export is
 * stopped with a DisplayableException that lists up to MAX_SHOWN_ITEMS of them. If none exist,
 * every item that has a product size is removed from the document and replication goes on.
 */
package resto.chain.menu.compatibility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.store.ProductSize;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * При выгрузке плана меню на ресторан сети удаляет позиции с размерами продукта;
 * если такие позиции включены в меню этого ресторана, выгрузка запрещается.
 */
public class TreeMenuChangeDocumentItemProductSizeFilter extends AbstractDataProcessor<TreeMenuChangeDocument> {
    public static final String CHANGE_ID = "TreeMenuChangeDocumentItemProductSizeFilter";

    /**
     * Caps only how many offending items are listed in the error text; every matching item still
     * blocks the export.
     */
    public static final int MAX_SHOWN_ITEMS = 50;

    public TreeMenuChangeDocumentItemProductSizeFilter() {
        super(TreeMenuChangeDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull TreeMenuChangeDocument entity, ReplicationContext replicationContext) {
        if (!isExportingOnChain(replicationContext)) {
            return EntityReplicationAction.REPLICATE;
        }

        // The target must carry an RMS department; if it does not, requireNonNull throws before
        // any filtering starts.
        final DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
        // Each listed line reads "name(num)(sizeShortName): newPrice". The joining prefix makes
        // the result "\n" even when nothing matches.
        final String notSupportedItems = entity.getItems().stream()
                .filter(i -> i.getProductSize() != null && i.getDepartments().contains(department)
                        && (i.isIncluding() || i.getIncludeForCategories().values().contains(Boolean.TRUE)))
                .limit(MAX_SHOWN_ITEMS)
                .map(i -> MessageFormat.format("{0}({1})({2}): {3}", i.getProduct().getName(), i.getProduct().getNum(), Objects.requireNonNull(i.getProductSize()).getShortName(), i.getNewPrice()))
                .collect(Collectors.joining("\n", "\n", ""));
        // trim() is needed because the joined string is never truly empty, since it always holds
        // the "\n" prefix.
        if (notSupportedItems.trim().isEmpty()) {
            // Removes size-specific items for all departments, not just the target one. The loop
            // runs over a copy so that removeItem does not change the collection being streamed.
            final Collection<TreeMenuChangeDocumentItem> items = new ArrayList<>(entity.getItems());
            items.stream().filter(item -> item.getProductSize() != null).forEach(entity::removeItem);
            return EntityReplicationAction.REPLICATE;
        } else {
            throw DisplayableException
                    .message(RestoServerErrors.Replication_cant_send_TreeMenuChangeDocumentWithProductSize_title, BrandInfo.SERVER_INSTANCE)
                    .messageBody(LocalizationUtil.getMessage(
                            RestoServerErrors.Replication_cant_send_TreeMenuChangeDocumentWithProductSize_text,
                            department.getName(),
                            department.getDepartmentId(),
                            entity.getDocumentNumber(),
                            DateUtils.DATE_FORMAT.format(entity.getDateIncoming()),
                            notSupportedItems,
                            BrandInfo.SERVER_INSTANCE
                    ))
                    .cause(null);
        }
    }


    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
