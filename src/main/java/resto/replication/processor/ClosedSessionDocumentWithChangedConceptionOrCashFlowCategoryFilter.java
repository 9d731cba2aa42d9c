/*
 * Stops ClosedSessionDocuments whose items have an enabled conception or cash flow category
 * override from leaving the chain, and strips those overrides from documents arriving at the
 * chain. On export, the session's transactions are loaded once into a map. Items with either
 * override enabled are then rendered as localized lines, at most MAX_SHOWN_ITEMS of them, and any
 * such item makes the whole document fail with a DisplayableException naming the session, date,
 * group and department. On import, both overrides on every item are replaced by disabled values.
 * Other contexts pass through, and a document that does not throw is replicated.
 */
package resto.replication.processor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.documents.CachedSwitchable;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.sales.ClosedSessionTransactionInfo;
import resto.back.sales.SessionsService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Group;
import resto.db.Guid;
import resto.front.CafeSessionProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;
import resto.utils.Named;

/**
 * Фильтрует ClosedSessionDocument, у позиций которого переопределены концепция или статья движения денежных средств.<br/>
 * При экспорте с чейна такой документ не допускается к репликации (выбрасывается ошибка со списком позиций),
 * при импорте на чейн переопределения у позиций сбрасываются.
 */
public class ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter extends AbstractDataProcessor<ClosedSessionDocument> {
    /**
     * Caps how many offending items are rendered into the error text. A document with 80 such
     * items shows 50 lines.
     */
    private static final int MAX_SHOWN_ITEMS = 50;

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument doc, @NotNull ReplicationContext replicationContext) {
        if (doc == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'doc' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.processReplicatable must not be null");
        }
        if (replicationContext == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'replicationContext' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.processReplicatable must not be null");
        }
        // Export is checked first. Import only alters the document, and any other direction leaves
        // it untouched.
        if (isExportingOnChain(replicationContext)) {
            processExport(doc);
        } else if (isImportingOnChain(replicationContext)) {
            processImport(doc);
        }
        return EntityReplicationAction.REPLICATE;
    }

    private static void processExport(@NotNull ClosedSessionDocument docFromChain) {
        if (docFromChain == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'docFromChain' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.processExport must not be null");
        }
        //собираем транзакции сессии заранее, чтобы не загружать их для каждой позиции документа
        Map<Guid, ClosedSessionTransactionInfo> transactionsById = getTransactionInfos(docFromChain);
        // Filtering happens before limit, so only offending items count toward the cap, and
        // mapping after limit formats at most MAX_SHOWN_ITEMS lines. An empty string means no item
        // has an override, and the export goes through.
        String notSupportedItems = docFromChain.getItems().stream()
                .filter(item -> item.getConceptionOverride().isEnabled() || item.getCashFlowCategoryOverride().isEnabled())
                .limit(MAX_SHOWN_ITEMS)
                .map(item -> formatItemWithError(transactionsById, item))
                .collect(Collectors.joining("\n"));
        if (!notSupportedItems.isEmpty()) {
            // Department and session may be missing, and each derived value then falls back to
            // null. The format method renders a null group or department as the text null.
            String dateFormatted = format(docFromChain.getDateIncoming(), DateUtils.DATE_FORMAT);
            DepartmentEntity department = docFromChain.getDepartment();
            String departmentId = department == null ? null : department.getDepartmentId();
            CafeSessionProperties session = docFromChain.getSession();
            Integer sessionNumber = session == null ? null : session.getNumber();
            Group group = session == null ? null : session.getGroup();
            // Throwing stops replication of this document. The localized body receives the session
            // number, date, group, department name and department id, followed by the item lines
            // after a leading line break. A separate English text carries the same identifiers.
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_title)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_text,
                            sessionNumber, dateFormatted, format(group), format(department), departmentId, "\n" + notSupportedItems))
                    .format("Replication of ClosedSessionDocument with changed conception or cash flow category is not supported. " +
                            "Session N %s of %s, %s, %s", sessionNumber, dateFormatted, group, department);
        }
    }

    /**
     * При импорте с рмс на чейн сбрасывает у позиций документа переопределения статьи и концепции.
     */
    private static void processImport(@NotNull ClosedSessionDocument docFromRms) {
        if (docFromRms == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'docFromRms' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.processImport must not be null");
        }
        // Both overrides are replaced with disabled values holding null on every item, whether or
        // not it had an override.
        docFromRms.getItems().forEach(item -> {
            item.setCashFlowCategoryOverride(CachedSwitchable.disabled(null));
            item.setConceptionOverride(CachedSwitchable.disabled(null));
        });
    }

    @NotNull
    private static Map<Guid, ClosedSessionTransactionInfo> getTransactionInfos(@NotNull ClosedSessionDocument document) {
        if (document == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'document' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.getTransactionInfos must not be null");
        }
        // A document without a session id yields an empty map. Every offending item is then
        // rendered as the text null by formatItemWithError.
        Map<Guid, ClosedSessionTransactionInfo> transactionsById = new HashMap<>();
        final Guid sessionId = document.getSessionId();
        if (sessionId == null) {
            return transactionsById;
        }
        // The map is keyed by transaction id, so each item finds its transaction in one lookup. If
        // two transactions share an id, the later one wins.
        for (ClosedSessionTransactionInfo tr : SessionsService.getSessionTransactions(sessionId)) {
            transactionsById.put(tr.getId(), tr);
        }
        return transactionsById;
    }

    @NotNull
    private static String formatItemWithError(@NotNull Map<Guid, ClosedSessionTransactionInfo> transactionsById, @NotNull ClosedSessionDocumentItem item) {
        if (transactionsById == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'transactionsById' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.formatItemWithError must not be null");
        }
        if (item == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'item' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.formatItemWithError must not be null");
        }
        // An item whose transaction is not in the session's list renders as the text null instead
        // of failing the whole message.
        ClosedSessionTransactionInfo info = transactionsById.get(item.getTransactionId());
        if (info == null) {
            return Objects.toString(null);
        }
        // The defaults come from different places: the conception from the item's document and the
        // cash flow category from the transaction. Each override column shows the override value,
        // falling back to that default, next to the default itself.
        Conception defaultConception = item.getDocument().getConception();
        CashFlowCategory defaultCashFlowCategory = info.getCashFlowCategory();
        // The amount is shown as an absolute value, so sums of -120 and 120 both print as 120.
        String message = LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_line,
                format(info.getCreationDate(), DateUtils.TIME_FORMAT),
                format(info.getType()),
                item.getSumReal().abs(),
                format(item.getConceptionOverride().getOrElse(defaultConception)),
                format(defaultConception),
                format(item.getCashFlowCategoryOverride().getOrElse(defaultCashFlowCategory)),
                format(defaultCashFlowCategory)
        );
        if (message == null) {
            throw new IllegalStateException("@NotNull method resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.formatItemWithError must not return null");
        }
        return message;
    }

    /**
     * Picks a display text by type. A TransactionType gives its localized short name, and it is
     * tested first, so that wins even if the value is also Named. A Named gives its name, and
     * anything else, including null, goes through Objects.toString, so null becomes the text null.
     */
    private static String format(final @Nullable Object param) {
        if (param instanceof TransactionType) {
            return ((TransactionType) param).getShortNameLocalizedMessage().getMessage();
        } else if (param instanceof Named) {
            return ((Named) param).getName();
        } else {
            return Objects.toString(param);
        }
    }

    /**
     * A null date prints as the text null and never reaches the formatter.
     */
    private static String format(final @Nullable Date date, final @NotNull FastDateFormat formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'formatter' of resto/replication/processor/ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter.format must not be null");
        }
        return date == null ? Objects.toString(null) : formatter.format(date);
    }

    /**
     * The id is a fixed literal, so renaming the class does not change it.
     */
    @Override
    public String getChangeId() {
        return "ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter";
    }
}
