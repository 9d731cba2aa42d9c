/*
 * Checks documents with product size lines in both directions of chain replication. The item type
 * is judged from the first item alone, so an empty document, or one whose first item is not a
 * ProductSizeDocumentItem, passes unchanged. On export, up to MAX_SHOWN_ITEMS sized items are
 * gathered, and if there are any, a DisplayableException is thrown with a localized title and body
 * plus a plain English format text. On import, every item gets an amount factor of 1.
 */
package resto.front.processing.compatibility;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.store.ProductSizeDocumentItem;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * При репликации на старую версию RMS запрещает отправку документов со строками по размерам,
 * при приеме со старой версии выставляет строкам коэффициент количества 1
 */
public class ProductSizeDocumentItemCompatibilityProcessor<TItem extends ProductSizeDocumentItem> extends AbstractDataProcessor<AbstractDocument> {
    /**
     * Returned by getChangeId, and its text differs from the class name, so renaming the class
     * leaves the key unchanged.
     */
    public static final String CHANGE_ID = "AssemblyWriteoffProductSizeDocumentItemFilter";
    /**
     * Caps how many sized items are listed in both error texts.
     */
    public static final int MAX_SHOWN_ITEMS = 10;

    public ProductSizeDocumentItemCompatibilityProcessor() {
        super(AbstractDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument entity, ReplicationContext replicationContext) {
        // replication to older versions
        if (isExportingOnChain(replicationContext)) {
            // raw к сожалению потому, что тут Collection<TItem> не отрабатывает
            @SuppressWarnings("rawtypes")
            Collection itemsUntypedView = entity.getItems();
            Iterator iterator = itemsUntypedView.iterator();
            // Only the first element is inspected, and the remaining items are taken to share its
            // type for the unchecked cast below.
            if (!iterator.hasNext() || !(iterator.next() instanceof ProductSizeDocumentItem)) {
                return EntityReplicationAction.REPLICATE;
            }

            @SuppressWarnings("unchecked")
            Collection<TItem> items = (Collection<TItem>)itemsUntypedView;
            // The cap applies after filtering, so a document with 25 sized lines lists only the
            // first 10 in encounter order.
            List<TItem> notSupportedItems = items.stream()
                    .filter(i -> i.getProductSize() != null)
                    .limit(MAX_SHOWN_ITEMS)
                    .collect(Collectors.toList());
            // Both joinings start with a newline, so the list begins on its own line. Each line
            // reads number) name(product number)(size short name) amount.
            String notSupportedItemsLocalized = notSupportedItems.stream()
                    .map(i -> MessageFormat.format("{0}) {1}({2})({3}) {4}",
                            i.getNum(), i.getProduct().getName(), i.getProduct().getNum(), Objects.requireNonNull(i.getProductSize()).getShortName(), i.getAmount()))
                    .collect(Collectors.joining("\n", "\n", ""));
            // Lists the same items using the objects' own string forms, for the exception's format
            // text.
            String notSupportedItemsNotLocalized = notSupportedItems.stream()
                    .map(i -> String.format("%d) %s (%s), amount %s",
                            i.getNum(), i.getProduct(), i.getProductSize(), i.getAmount()))
                    .collect(Collectors.joining("\n", "\n", ""));
            // This check runs after both strings are built. A document with no sized lines is
            // replicated untouched.
            if (notSupportedItems.isEmpty()) {
                return EntityReplicationAction.REPLICATE;
            }

            // The target RMS department must be set, or requireNonNull throws instead of the
            // displayable error.
            DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_WriteoffProductSize_title, LocalizationUtil.getEnumName(entity.getType()))
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_WriteoffProductSize_text,
                            LocalizationUtil.getEnumName(entity.getType()), entity.getDocumentNumber(),
                            DateUtils.DATE_FORMAT.format(entity.getDateIncoming()),
                            department.getName(), department.getDepartmentId(), notSupportedItemsLocalized))
                    .format("%s contains dishes with sizes. " +
                                    "Documents of this type with sizes are not supported by RMS of old version. " +
                                    "Document: %s, " +
                                    "items with sizes: %s",
                                       entity.getClass().getSimpleName(), entity,
                                       notSupportedItemsNotLocalized);
        } else if (isImportingOnChain(replicationContext)) {
            // raw к сожалению потому, что тут Collection<TItem> не отрабатывает
            @SuppressWarnings("rawtypes")
            Collection itemsUntypedView = entity.getItems();
            Iterator iterator = itemsUntypedView.iterator();
            if (!iterator.hasNext() || !(iterator.next() instanceof ProductSizeDocumentItem)) {
                return EntityReplicationAction.REPLICATE;
            }

            @SuppressWarnings("unchecked")
            Collection<TItem> items = (Collection<TItem>)itemsUntypedView;
            // Each item, sized or not, is set to 1, replacing whatever factor arrived.
            items.forEach(i -> i.setAmountFactor(BigDecimal.ONE));
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
