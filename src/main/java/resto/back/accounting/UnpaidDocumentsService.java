/*
 * Computes outstanding balances of incoming and outgoing documents from accounting transactions,
 * and records payments against those documents. Balances are built per document id in several
 * steps. First, document ids are selected by date. Next, transactions on a central account are
 * summed as the FROM side minus the TO side. The per-account results are then merged by adding
 * sums and keeping the latest date, returns are folded into the documents they refer to, and the
 * documents are loaded and filtered by department. The payment methods create one transaction per
 * item, number it individually or per supplier, save it, and notify the document and event
 * listeners.
 */
package resto.back.accounting;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractAssemblyWriteoffOutgoingDocument;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractSalesDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.InvoicePaymentItem;
import resto.back.store.OutgoingDocumentPaymentItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.services.IncomingService;
import resto.back.store.services.OutgoingService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.hibernate.TypedProjection;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.collect.MapsUtil;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "UnpaidDocuments")
public class UnpaidDocumentsService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private UnpaidDocumentsService() { }

    /**
     * Returns incoming invoices and incoming services with their balance on the suppliers account
     * and their latest transaction date. A null user counts transactions of any counteragent, and
     * a null departmentsSet disables department filtering. useDueDate selects documents by due
     * date instead of incoming date, but returns are always selected by incoming date.
     */
    @Op @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getUnpaidInvoicesByDepartments(
            final @Arg("dateFrom") @NotNull Date dateFrom,
            final @Arg("dateTo") @NotNull Date dateTo,
            final @Arg("user") @Nullable User user,
            final @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
            final @Arg("useDueDate") boolean useDueDate
    ) {
        // Converts the requested dates into a business-day interval. The same interval feeds the
        // document criterion, the return sums and the return mapping.
        final IntervalCriteria<Date> bizDays = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        final ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        // Only the criterion for invoices and services depends on useDueDate. The return queries
        // below take bizDays directly and go through the incoming-date overload.
        final Criterion bizDaysCriterion = useDueDate ? AbstractIncomingDocument.DUE_DATE.satisfies(bizDays) :
                AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDays);

        // Both maps start empty and mutable. addAll merges each batch into them, summing the
        // balances of a document that appears in several batches and keeping its latest date.
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.newHashMap(), Maps.newHashMap());
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, user, IncomingInvoice.class,
                accounts.getSuppliersAccount()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, user, IncomingService.class,
                accounts.getSuppliersAccount()));

        // don't use due date for returnedData
        final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> returnedData = getDocumentTransactionSumsFor(bizDays, user, 
                ReturnedInvoice.class, accounts.getSuppliersAccount());
        // Maps each returned invoice id to the incoming invoice it refers to, using the same
        // incoming-date window as returnedData.
        final Map<Guid, Guid> returnsMapping = getReturnMapping(ReturnedInvoice.class,
                ReturnedInvoice.INCOMING_INVOICE_ID, bizDays);

        // Folds each return's balance into its invoice. A return with no mapping, or whose invoice
        // has no entry in allData, finds a null sum and is skipped. An invoice whose balance is
        // zero or negative is also left unchanged. Example: invoice balance 100 plus a return
        // entry of -30 gives 70. The entry is added as is, so its sign decides the direction.
        for (Map.Entry<Guid, BigDecimal> returnEntry : returnedData.getFirstStrict().entrySet()) {
            final Guid invoiceId = returnsMapping.get(returnEntry.getKey());
            final BigDecimal sum = allData.getFirstStrict().get(invoiceId);

            if (DecimalUtils.isNotNullAndPositive(sum)) {
                allData.getFirstStrict().put(invoiceId, sum.add(returnEntry.getValue()));
            }
        }

        // Loads the documents for all collected ids as AbstractInvoiceDocument and drops those
        // outside departmentsSet.
        return getDocumentsForSumsWithFiltering(departmentsSet, allData, AbstractInvoiceDocument.class);
    }

    /**
     * Computes the balance and latest transaction date of one document. Only INCOMING_SERVICE is
     * summed on the suppliers account filtered by user. Every other type is summed over three
     * accounts with no counteragent filter, and user is then not used.
     */
    @Op @UsesDB
    public static DocumentPaymentInfo getUnpaidSumForAGivenInvoice(final @Arg("user") User user,
                                                                   final @Arg("documentId") Guid documentId,
                                                                   final @Arg("docmentType") DocumentType type) {
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> pair = type == DocumentType.INCOMING_SERVICE ?
                getTransactionSumsForIncomingDocument(user, documentId) : getTransactionSumsForOutgoingDocument(documentId);

        // A document without matching transactions has no map entry, so the sum goes through
        // guardNulls and the date may be null.
        BigDecimal sumToPay = DecimalUtils.guardNulls(pair.getFirstStrict().get(documentId));
        Date lastTransactionDate = pair.getSecondStrict().get(documentId);
        return new DocumentPaymentInfo(sumToPay, lastTransactionDate);
    }

    /**
     * Balance of one document on the suppliers account, limited to transactions whose counteragent
     * is user when user is given.
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForIncomingDocument(
            final User user,
            final Guid documentId) {
        return getTransactionSumsForGivenIds(user, CafeSetup.getCafe().getAccounts().getSuppliersAccount(),
                Collections.singletonList(documentId));
    }

    /**
     * Adds up the document's balances on employee current liabilities, client deposits and the
     * suppliers account. The employee-liabilities part contributes only zero sums (see
     * getTransactionSumsForGivenIds), but it still contributes its latest date.
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForOutgoingDocument(
            final Guid documentId) {
        final ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();

        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.newHashMap(), Maps.newHashMap());
        allData = addAll(allData, getTransactionSumsForGivenIds(null, accounts.getEmployeeCurrentLiabilities(),
                Collections.singletonList(documentId)));
        allData = addAll(allData, getTransactionSumsForGivenIds(null, accounts.getClientDeposits(),
                Collections.singletonList(documentId)));
        allData = addAll(allData, getTransactionSumsForGivenIds(null, accounts.getSuppliersAccount(),
                Collections.singletonList(documentId)));

        return allData;
    }

    /**
     * Selects documentClass rows whose incoming date is in the interval and maps each row id to
     * the id held in referencedDocumentProperty. Several returns may point to one document; each
     * keeps its own entry, and the fold loops apply them one after another.
     */
    private static Map<Guid, Guid> getReturnMapping(final Class<?> documentClass,
                                                    final Property<Guid> referencedDocumentProperty,
                                                    final IntervalCriteria<Date> bizDaysCriteria) {
        final Criteria criteria = HibernateSession.get().createCriteria(documentClass)
                .add(AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDaysCriteria));

        // The same projection objects are used both to build the query and to read values back
        // from each row.
        final TypedProjection<Guid> idProj = Entity.ID.typedValue();
        final TypedProjection<Guid> invoiceIdProj = referencedDocumentProperty.typedValue();

        final ProjectionBuilder projectionBuilder =
                new ProjectionBuilder().appendAll(idProj, invoiceIdProj);

        final List<CriteriaResult> criteriaResults = projectionBuilder.buildAndList(criteria);
        final Map<Guid, Guid> mapping = Maps.newHashMap();

        for (CriteriaResult row : criteriaResults) {
            mapping.put(row.get(idProj), row.get(invoiceIdProj));
        }

        return mapping;
    }

    /**
     * Returns outgoing invoices, outgoing services and non-automatic sales documents with their
     * balances and latest dates. Outgoing invoices and services are summed on employee current
     * liabilities, client deposits and the suppliers account; sales documents are summed on
     * incoming revenue. A null counteragent counts every counteragent, and a null departmentsSet
     * skips department filtering.
     */
    @Op @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getUnpaidOutgoingDocuments(
            final @Arg("dateFrom") @NotNull Date dateFrom,
            final @Arg("dateTo") @NotNull Date dateTo,
            final @Arg("counteragent") @Nullable User counteragent,
            final @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
            final @Arg("useDueDate") boolean useDueDate
    ) {
        final IntervalCriteria<Date> bizDays = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        final ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        final Criterion bizDaysCriterion = useDueDate ? AbstractIncomingDocument.DUE_DATE.satisfies(bizDays) :
                AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDays);

        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.newHashMap(), Maps.newHashMap());
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class,
                accounts.getEmployeeCurrentLiabilities()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class,
                accounts.getClientDeposits()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class,
                accounts.getSuppliersAccount()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class,
                accounts.getEmployeeCurrentLiabilities()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class,
                accounts.getClientDeposits()));
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class,
                accounts.getSuppliersAccount()));
        allData =
                addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, SalesDocument.class,
                        accounts.getRevenueIncoming()));
        // With no document balances there is nothing to adjust or load, so both return queries are
        // skipped.
        if (allData.getFirstStrict().isEmpty()) {
            return Collections.emptyMap();
        }
        // we don't use due date value for returnedData
        final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> returnedData = getDocumentTransactionSumsFor(bizDays, counteragent,
                IncomingReturnedInvoice.class, accounts.getSuppliersAccount());
        // Maps each incoming returned invoice to the outgoing invoice it refers to, within the
        // incoming-date window.
        final Map<Guid, Guid> returnsMapping = getReturnMapping(IncomingReturnedInvoice.class,
                IncomingReturnedInvoice.OUTGOING_INVOICE_ID, bizDays);

        // Here only negative balances are adjusted, the opposite check to the incoming side. A
        // null or non-negative balance leaves the document unchanged. Example: outgoing balance
        // -100 plus a return entry of 30 gives -70.
        for (Map.Entry<Guid, BigDecimal> returnEntry : returnedData.getFirstStrict().entrySet()) {
            final Guid invoiceId = returnsMapping.get(returnEntry.getKey());
            final BigDecimal sum = allData.getFirstStrict().get(invoiceId);

            if (DecimalUtils.isNotNullAndNegative(sum)) {
                allData.getFirstStrict().put(invoiceId, sum.add(returnEntry.getValue()));
            }
        }
        return getDocumentsForSumsWithFiltering(departmentsSet, allData, AbstractInvoiceDocument.class);
    }

    /**
     * Overload used for returns: it always selects documents by incoming date within the interval.
     */
    private static <T extends AbstractInvoiceDocument<?>> Pair<Map<Guid, BigDecimal>, Map<Guid, Date>>
                getDocumentTransactionSumsFor(
                    final IntervalCriteria<Date> bizDaysCriteria,
                    final @Nullable User user,
                    final Class<T> documentClass,
                    final Account centralAccount) {
        return getDocumentTransactionSumsFor(AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDaysCriteria),
                user, documentClass, centralAccount);
    }

    /**
     * Selects the ids of documentClass documents that match the date criterion, then sums their
     * transactions on centralAccount.
     */
    private static <T extends AbstractInvoiceDocument<?>> Pair<Map<Guid, BigDecimal>, Map<Guid, Date>>
                getDocumentTransactionSumsFor(
                    final Criterion bizDaysCriterion,
                    final @Nullable User user,
                    final Class<T> documentClass,
                    final Account centralAccount) {

        final Criteria criteria = HibernateSession.get().createCriteria(documentClass)
                .add(bizDaysCriterion);
        // Sales documents and their subclasses exclude automatic ones. A null IS_AUTOMATIC counts
        // as not automatic; an SQL comparison with false alone would not match null.
        if (AbstractSalesDocument.class.isAssignableFrom(documentClass)) {
            criteria.add(HibernateUtil.or(
                    AbstractAssemblyWriteoffOutgoingDocument.IS_AUTOMATIC.isNull(),
                    AbstractAssemblyWriteoffOutgoingDocument.IS_AUTOMATIC.isEqualTo(false)
                    ));
        }

        // Only ids are projected; the documents themselves are loaded later, once, for the merged
        // id set.
        final List<CriteriaResult> criteriaResults =
                new ProjectionBuilder().append(AbstractInvoiceDocument.ID.typedValue()).buildAndList(criteria);
        final List<Guid> documentIds = Lists.newArrayListWithExpectedSize(criteriaResults.size());
        for (CriteriaResult criteriaResult : criteriaResults) {
            documentIds.add(criteriaResult.get(AbstractInvoiceDocument.ID.typedValue()));
        }

        return getTransactionSumsForGivenIds(user, centralAccount, documentIds);
    }

    /**
     * A document's balance is the sum of its transactions whose FROM account is centralAccount
     * minus the sum of those whose TO account is centralAccount. Its date is the later of the two
     * sides' latest dates. Example: 100 from the account and 40 to it give 60.
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForGivenIds(
            final @Nullable User user,
            final Account centralAccount,
            final List<Guid> documentIds) {

        final Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> incomingData = getDocumentIdToSum(user, documentIds,
                AccountingTransaction.FROM, centralAccount);
        final Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> outgoingData = getDocumentIdToSum(user, documentIds,
                AccountingTransaction.TO, centralAccount);

        final AmountMap<Guid, BigDecimal> incomingSums = incomingData.getFirstStrict();
        final AmountMap<Guid, BigDecimal> outgoingSums = outgoingData.getFirstStrict();

        // diff is taken from the unsubtracted maps, so getEqualItems can find documents whose two
        // sides match exactly.
        final AmountMap.Diff<Guid, BigDecimal> diff = incomingSums.getDifferenceWith(outgoingSums);
        // Copied into a LinkedHashMap so entries can be overwritten below without touching the
        // AmountMap.
        final Map<Guid, BigDecimal> allSums = new LinkedHashMap<>(incomingSums.subtractAll(outgoingSums).getAmounts());

        final Map<Guid, Date> allDates = new LinkedHashMap<>(incomingData.getSecondStrict());
        // Dates from the TO side are merged into allDates, keeping the later date for ids present
        // on both sides.
        MapsUtil.mergeAll(allDates, outgoingData.getSecondStrict(), DateUtils::max);

        // For employee current liabilities every balance is forced to zero while ids and dates are
        // kept, so such documents still appear but add nothing to sums merged by addAll.
        // Overwriting values of existing keys is not a structural change, so it is allowed while
        // iterating keySet.
        if (CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities().equals(centralAccount)) {
            for (Guid guid : allSums.keySet()) {
                allSums.put(guid, BigDecimal.ZERO);
            }
            return Pair.create(allSums, allDates);
        }

        // Documents whose FROM and TO totals are equal get an explicit ZERO, whatever subtractAll
        // left for them. Example: 100 in and 100 out gives 0.
        for (Guid guid : diff.getEqualItems().getKeys()) {
            allSums.put(guid, BigDecimal.ZERO);
        }

        return Pair.create(allSums, allDates);
    }

    /**
     * Runs one grouped query per batch of ids. Each query takes transactions whose account on the
     * given side (FROM or TO) is centralAccount and groups them by document id, with the total
     * amount and the latest date. Ids with no such transactions are absent from both result maps.
     */
    @NotNull
    private static Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> getDocumentIdToSum(
            final @Nullable User user,
            final List<Guid> documentIds,
            final AccountingTransaction.Part part,
            final Account centralAccount) {

        final List<CriteriaResult> criteriaResults =
                PropertyUtil.split1(documentIds, documentIdsPart -> {
                    final ProjectionBuilder projectionBuilder = new ProjectionBuilder().appendAll(
                            AccountingTransaction.DOCUMENT_ID.typedGroupValue(),
                            AccountingTransaction.SUM.typedSum(),
                            AccountingTransaction.DATE.typedMax()
                    );
                    final Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                            .add(part.getAccount().isEqualTo(centralAccount))
                            .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart));
                    // With a user, only transactions whose counteragent on the same side is that
                    // user are counted; null counts all.
                    if (user != null) {
                        criteria.add(part.getCounteragent().isEqualTo(user));
                    }
                    return projectionBuilder.buildAndList(criteria);
                });

        final AmountMap<Guid, BigDecimal> result = AmountMap.newInstance();
        final Map<Guid, Date> maxDates = new HashMap<>();

        for (CriteriaResult criteriaResult : criteriaResults) {
            // Rows are grouped by document id and filtered to the given ids, so a null id here
            // fails immediately with a clear message.
            final Guid documentId = Objects.requireNonNull(criteriaResult.get(AccountingTransaction.DOCUMENT_ID.typedGroupValue()),
                    "documentId is null");
            final BigDecimal sum = DecimalUtils.guardNulls(DecimalUtils.toBigDecimal(criteriaResult.get(AccountingTransaction.SUM.typedSum())));
            final Date maxDate = criteriaResult.get(AccountingTransaction.DATE.typedMax());
            result.add(documentId, sum);
            maxDates.put(documentId, maxDate);
        }

        return Pair.create(result, maxDates);
    }

    /**
     * Loads the documents for every id in the sums map, in batches, and pairs each with its
     * balance and latest date. Ids whose entity is not of documentClass are not loaded and do not
     * appear. A null departmentsSet keeps all documents; otherwise a document is kept only if at
     * least one of its departments is in the set.
     */
    private static <T extends AbstractInvoiceDocument<?>> Map<T, DocumentPaymentInfo>
            getDocumentsForSumsWithFiltering(
                final @Nullable Set<DepartmentEntity> departmentsSet,
                final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData,
                final Class<T> documentClass
    ) {
        final Map<Guid, BigDecimal> allSums = allData.getFirstStrict();
        final Map<Guid, Date> allDates = allData.getSecondStrict();

        final Collection<T> documents = PropertyUtil.split1(allSums.keySet(),
                documentIdsPart -> TypedCriteria.forClass(documentClass)
                                .add(IncomingInvoice.ID.isIn(documentIdsPart))
                                .list());

        final Map<T, DocumentPaymentInfo> result = Maps.newHashMap();

        for (T document : documents) {
            if (departmentsSet != null && !CollectionUtils.containsAny(document.getDepartments(), departmentsSet)) {
                continue;
            }

            result.put(document, new DocumentPaymentInfo(allSums.get(document.getId()), allDates.get(document.getId())));
        }

        return result;
    }

    /**
     * Merges b into a: sums for the same id are added and the later date is kept. Example: a {X:
     * 50} and b {X: -20, Y: 10} give {X: 30, Y: 10}. mergeAll writes into its first map, as the
     * ignored result in getTransactionSumsForGivenIds shows, so the maps of a are changed as well
     * as returned.
     */
    @NotNull
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> addAll(
            @NotNull final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> a,
            @NotNull final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> b) {

        return Pair.create(
                MapsUtil.mergeAll(a.getFirstStrict(), b.getFirstStrict(), BigDecimal::add),
                MapsUtil.mergeAll(a.getSecondStrict(), b.getSecondStrict(), DateUtils::max)
        );
    }

    /**
     * Records a payment transaction for each incoming-side item and returns the saved
     * transactions. In consolidated mode, items are grouped by supplier and each group shares one
     * cash order number. Items without a supplier are dropped, and only a debug message notes it.
     * Otherwise each transaction gets its own number.
     */
    @Op
    public static List<AccountingTransaction> setPaymentsForInvoices(
            final @Arg("invoices") List<InvoicePaymentItem> invoices,
            final @Arg("isConsolidatedReport") boolean isConsolidatedReport
    ) {
        List<AccountingTransaction> transactions = new ArrayList<>();
        if (isConsolidatedReport) { // if consolidated report we need to set one common cash order number
            if (invoices.stream().anyMatch(item -> item.getDocument().getSupplier() == null) && LOG.isDebugEnabled()) {
                LOG.debug("One of documents has no supplier!");
            }
            // groupingBy gives no guarantee on the order of suppliers, so the order of the
            // returned transactions and of their numbers is not defined.
            Map<User, List<InvoicePaymentItem>> groupedPayments =
                    invoices.stream()
                            .filter(item -> item.getDocument().getSupplier() != null)
                            .collect(Collectors.groupingBy(in -> in.getDocument().getSupplier()));

            for (Map.Entry<User, List<InvoicePaymentItem>> entry : groupedPayments.entrySet()) { // transactions group by supplier
                transactions.addAll(createIncomingPaymentTransactions(entry.getValue(), true));
            }           
        } else {
            transactions = createIncomingPaymentTransactions(invoices, false);
        }
        return transactions;
    }

    /**
     * Creates, numbers and saves one transaction per item in list order. The permission for a
     * document type is checked only for the first item of that type; later items of the same type
     * skip the check. A denied permission throws before that item's transaction is created.
     */
    @NotNull
    private static List<AccountingTransaction> createIncomingPaymentTransactions(
            final List<InvoicePaymentItem> invoices,
            final boolean oneCashOrderNumberForAllItems) {

        final List<AccountingTransaction> transactions = new LinkedList<>();
        final Set<DocumentType> checkedPermission = EnumSet.noneOf(DocumentType.class);

        String commonCashOrderNumber = null;
        for (InvoicePaymentItem paymentItem : invoices) {
            final AbstractInvoiceDocument<?> invoiceDocument = paymentItem.getDocument();
            final DocumentType type = invoiceDocument.getType();
            final BigDecimal paidSum = paymentItem.getSum();
            final Permission canAccessInvoicePayment = DocumentHelper.getPermissionByDocumentType(type);

            /*
             * Проверяем права доступа к редактированию накладной.
             */
            if (!checkedPermission.contains(type) && !TerminalSessionImpl.checkPermission(canAccessInvoicePayment)) {
                throw DisplayableException.error(RestoServerErrors.IncomingInvoice_payment_permission_denied);
            }
            // Recorded only after the check passed, since a failed check has already thrown.
            checkedPermission.add(type);

            /*
             * Добавляем платеж в базу.
             */
            final AccountingTransaction at = DocumentHelper.createIncomingPayment(invoiceDocument,
                    paymentItem.getCashFlowCategory(), paidSum, paymentItem.getAccountFrom(), 
                    paymentItem.getDate(),
                    invoiceDocument.getManualPaymentTransactionsTypeStrict());

            // The number is set before save, so the stored transaction carries it.
            // commonCashOrderNumber carries the group's first number on to the following items.
            commonCashOrderNumber = processTransactionCashOrderNumber(at, commonCashOrderNumber, oneCashOrderNumberForAllItems);

            // Saved first; then the document is told about the payment, and the paid event is
            // fired with the item's sum.
            at.save();
            invoiceDocument.onPayment(at);
            transactions.add(at);
            BackEvents.fireInvoicePaid(invoiceDocument.getId(), paidSum);
        }
        return transactions;
    }

    /**
     * Same flow as setPaymentsForInvoices, for outgoing-side payment items, including the supplier
     * grouping in consolidated mode.
     */
    @Op
    public static List<AccountingTransaction> setPaymentsForOutgoingDocuments(
            final @Arg("payments") List<OutgoingDocumentPaymentItem> payments,
            final @Arg("isConsolidatedReport") boolean isConsolidatedReport
    ) {
        List<AccountingTransaction> transactions = new ArrayList<>();
        if (isConsolidatedReport) { // if consolidated report we need to set one common cash order number
            if (payments.stream().anyMatch(item -> item.getDocument().getSupplier() == null) && LOG.isDebugEnabled()) {
                LOG.debug("One of documents has no supplier!");
            }
            Map<User, List<OutgoingDocumentPaymentItem>> groupedPayments =
                payments.stream()
                            .filter(item -> item.getDocument().getSupplier() != null)
                            .collect(Collectors.groupingBy(in -> in.getDocument().getSupplier()));
            for (Map.Entry<User, List<OutgoingDocumentPaymentItem>> entry : groupedPayments.entrySet()) { // transactions group by supplier
                transactions.addAll(createOutgoingPaymentTransactions(entry.getValue(), true));
            }           
        } else {
            transactions = createOutgoingPaymentTransactions(payments, false);
        }
        return transactions;
    }

    @NotNull
    private static List<AccountingTransaction> createOutgoingPaymentTransactions(
            final List<OutgoingDocumentPaymentItem> payments,
            final boolean oneCashOrderNumberForAllItems) {

        final List<AccountingTransaction> transactions = new LinkedList<>();
        final Set<DocumentType> checkedPermission = EnumSet.noneOf(DocumentType.class);

        String commonCashOrderNumber = null;
        for (OutgoingDocumentPaymentItem payment : payments) {
            final AbstractInvoiceDocument<?> document = payment.getDocument();
            final BigDecimal sum = payment.getSum();
            final DocumentType type = document.getType();

            if (!checkedPermission.contains(type) && 
                !TerminalSessionImpl.checkPermission(Permission.CAN_ACCESS_INVOICE_PAYMENT)) {
                throw DisplayableException.error(RestoServerErrors.IncomingInvoice_payment_permission_denied);
            }

            checkedPermission.add(type);

            final AccountingTransaction at =
                    DocumentHelper.createOutgoingPayment(document,
                            payment.getCashFlowCategory(),
                            sum,
                            payment.getAccountFrom(),
                            payment.getDate(),
                            document.getManualPaymentTransactionsTypeStrict()
                        );

            // Same numbering rule as for incoming items: either the shared group number or a fresh
            // one per transaction.
            commonCashOrderNumber = processTransactionCashOrderNumber(at, commonCashOrderNumber, oneCashOrderNumberForAllItems);
            
            at.save();
            document.onPayment(at);
            BackEvents.fireInvoicePaid(document.getId(), sum);

            transactions.add(at);
        }
        return transactions;
    }

    /**
     * Returns the number to pass to the next call. In shared mode, the first call (null input)
     * assigns a fresh number and returns it, and later calls copy it; example: three items get N,
     * N, N with N assigned once. Otherwise each transaction gets its own number, and the input is
     * returned unchanged, staying null.
     */
    @Nullable
    private static String processTransactionCashOrderNumber(final AccountingTransaction transaction,
            @Nullable String commonCashOrderNumber,
            final boolean oneCashOrderNumberForAllItems) {
        if (oneCashOrderNumberForAllItems) {
            if (commonCashOrderNumber == null) { // this is first transaction, we need to assign number on it, and this number must be assigned to all the following transactions
                AccountingService.assignTransactionCashOrderNumber(transaction); // it modify transaction.cashOrderNumber field
                commonCashOrderNumber = transaction.getCashOrderNumber();
            } else {
                transaction.setCashOrderNumber(commonCashOrderNumber);
            }
        } else {
            AccountingService.assignTransactionCashOrderNumber(transaction);
        }
        return commonCashOrderNumber;
    }

    /**
     * For one document, finds the date range of its payment transactions per account. Transactions
     * with the document id and one of docType's payment transaction types are grouped by their
     * FROM and TO account pair. Each group's earliest and latest dates widen the interval of both
     * accounts. Example: A to B on days 1 to 5 and A to C on days 3 to 9 give A 1–9, B 1–5 and C
     * 3–9.
     */
    @Op
    @UsesDB
    public static Map<Account, DateInterval> getPaymentTransactionsFilter(
            final @Arg("documentId") Guid documentId,
            final @Arg("docType") DocumentType docType
    ) {
        Map<Account, DateInterval> result = Maps.newHashMap();
        List<CriteriaResult> criteriaResults = new ProjectionBuilder()
                .append(AccountingTransaction.DATE.typedMin())
                .append(AccountingTransaction.DATE.typedMax())
                .append(AccountingTransaction.FROM.getAccount().typedGroupValue())
                .append(AccountingTransaction.TO.getAccount().typedGroupValue())
                .buildAndList(HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                    .add(AccountingTransaction.TYPE.isIn(docType.getPaymentTransactionTypesStrict())));

        for (CriteriaResult criteriaResult : criteriaResults) {
            Date minDate = criteriaResult.get(AccountingTransaction.DATE.typedMin());
            Date maxDate = criteriaResult.get(AccountingTransaction.DATE.typedMax());
            Account accountFrom = criteriaResult.get(AccountingTransaction.FROM.getAccount().typedGroupValue());
            Account accountTo = criteriaResult.get(AccountingTransaction.TO.getAccount().typedGroupValue());
            updateAccountIntervalInfo(result, accountFrom, minDate, maxDate);
            updateAccountIntervalInfo(result, accountTo, minDate, maxDate);
        }

        return result;
    }

    /**
     * Stores the interval for an account seen for the first time. For a known account, the
     * interval is replaced by the union of bounds only when the new range reaches beyond it on
     * either side. Example: stored 3–9 and new 1–5 become 1–9, while new 4–8 leaves 3–9.
     */
    private static void updateAccountIntervalInfo(
            final Map<Account, DateInterval> intervals,
            final Account account,
            final Date minDate,
            final Date maxDate) {
        DateInterval currentInterval = intervals.get(account);
        if (currentInterval != null) {
            if ((currentInterval.getDateFrom().compareTo(minDate)) > 0 || 
                    (currentInterval.getDateTo().compareTo(maxDate)) < 0) {
                intervals.put(account, 
                        new DateInterval(Ordering.natural().min(minDate, currentInterval.getDateFrom()), 
                        Ordering.natural().max(maxDate, currentInterval.getDateTo())));
            }
        } else {
            intervals.put(account, new DateInterval(minDate, maxDate));
        }
    }

    /**
     * For each counterparty, merges unpaid incoming and outgoing documents selected by incoming
     * date (useDueDate false), and keeps only counterparties that have any. counterparties must
     * not be null since it is iterated; departmentsSet may be null to skip filtering.
     */
    @Op @UsesDB
    public static Map<User, Map<AbstractInvoiceDocument, DocumentPaymentInfo>> getAvailableUnpaidDocuments(
            final @Arg("counterparties") Set<User> counterparties,
            final @Arg("departmentsSet") Set<DepartmentEntity> departmentsSet,
            final @Arg("dateFrom") Date dateFrom,
            final @Arg("dateTo") Date dateTo
    ) {
        Map<User, Map<AbstractInvoiceDocument, DocumentPaymentInfo>> result = Maps.newHashMap();
        for (User user : counterparties) {
            Map<AbstractInvoiceDocument, DocumentPaymentInfo> documents = Maps.newHashMap();
            documents.putAll(getUnpaidInvoicesByDepartments(dateFrom, dateTo, user, departmentsSet, false));
            // If the same document were in both maps, putAll would keep the outgoing entry.
            documents.putAll(getUnpaidOutgoingDocuments(dateFrom, dateTo, user, departmentsSet, false));
            if(!documents.isEmpty()) {
                result.put(user, documents);
            }
        }
        return result;
    }

    /**
     * Same merge for a single optional counterparty, with useDueDate passed through; a null
     * counterparty counts transactions of every counteragent.
     */
    @Op @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getAllUnpaidDocuments(
            final @Arg("dateFrom") @NotNull Date dateFrom,
            final @Arg("dateTo") @NotNull Date dateTo,
            final @Arg("counterparty") @Nullable User counterparty,
            final @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
            final @Arg("useDueDate") boolean useDueDate
    ) {
        Map<AbstractInvoiceDocument, DocumentPaymentInfo> documents = Maps.newHashMap();
        documents.putAll(getUnpaidInvoicesByDepartments(dateFrom, dateTo, counterparty, departmentsSet, useDueDate));
        documents.putAll(getUnpaidOutgoingDocuments(dateFrom, dateTo, counterparty, departmentsSet, useDueDate));
        return documents;
    }
}
