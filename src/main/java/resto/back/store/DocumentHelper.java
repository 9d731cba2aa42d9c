/*
 * Static helpers for invoice documents. They sum item totals, fetch a document's payment
 * transactions through TransactionsDao, pick the correspondent account for a document type and
 * counteragent, and build incoming and outgoing payment transactions. The two internal-transfer
 * routines combine these. When sender and receiver share a legal entity, existing manual payments
 * on both invoices are replaced by a matched pair on the internal suppliers account. When they
 * differ, the sender's manual payments are copied onto the receiver only while the receiver has no
 * payments. Batch reprocessing goes through processDocumentsByIds, which filters each loaded
 * document and applies a caller-supplied function inside one store session.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.ProcessableDocument;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.WeekDays;

/**
 * Хелпер для работы с приходными, расходными накладными и счетами.
 */
public final class DocumentHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Never instantiated; every member is static.
     */
    private DocumentHelper() {
    }

    public static boolean isSameJurPerson(@NotNull DepartmentEntity department1, @NotNull DepartmentEntity department2) {
        // A missing legal entity on the first department yields false, even when the second
        // department also has none.
        final JurPerson jurPerson1 = department1.getJurPerson();
        return jurPerson1 != null && jurPerson1.equals(department2.getJurPerson());
    }

    public static boolean isProcessed(@NotNull AbstractInvoiceDocument<?> document) {
        return document.getStatus() == DocumentStatus.PROCESSED;
    }

    /**
     * Подсчитывает сумму всех позиций документа с учётом скидок.
     */
    public static BigDecimal calcItemSum(AbstractInvoiceDocument<?> invoiceDocument) {
        BigDecimal result = BigDecimal.ZERO;
        // Only items with a non-null positive amount count: items with amounts 2 and 0 and
        // discounted sums 100 and 50 give 100.
        for (AbstractInvoiceItem<?> abstractInvoiceItem : invoiceDocument.getItems()) {
            if (DecimalUtils.isNotNullAndPositive(abstractInvoiceItem.getAmount())) {
                result = result.add(abstractInvoiceItem.getSumAfterDiscount());
            }
        }
        return result;
    }

    /**
     * Для внутренних перемещений с разным юр. лицом отправителя и получателя
     * создаётся автоматическая оплата документа приходной накладной оплатой расходной
     */
    public static void autoPayInternalTransferDiffJurPerson(AbstractInvoiceDocument<?> fromInvoice, AbstractInvoiceDocument<?> toInvoice) {
        if (!IncomingInvoice.checkAutoPaymentEnabled(fromInvoice, toInvoice)) {
            return;
        }

        // Same-entity transfers are handled by autoPayInternalTransferSameJurPerson instead.
        if (isSameJurPerson(fromInvoice.getSingleDepartment(), toInvoice.getSingleDepartment())) {
            return;
        }

        // Any existing payment on the receiving invoice, manual or automatic, blocks copying, so a
        // repeated call adds no duplicates.
        if (Iterables.isEmpty(getAllPaymentTransactions(toInvoice))) {
            final Iterable<AccountingTransaction> toCopy = getManualPaymentTransactions(fromInvoice);
            for (AccountingTransaction transaction : toCopy) {
                // Each manual payment of the sending invoice is passed to its onPayment together
                // with the receiving invoice.
                fromInvoice.onPayment(transaction, toInvoice);
            }
        }
    }

    /**
     * Создание и удаление оплат для внутренних перемещений, у которых юр. лицо отправителя и получателя - одно
     */
    public static void autoPayInternalTransferSameJurPerson(IncomingInvoice incomingInvoice, OutgoingInvoice outgoingInvoice, Date paidDate) {
        if (!IncomingInvoice.checkAutoPaymentEnabled(incomingInvoice, outgoingInvoice)) {
            return;
        }

        // Old manual payments on both sides are removed first, so each invoice ends with exactly
        // the one payment saved below.
        for (AccountingTransaction paymentTransaction : getManualPaymentTransactions(incomingInvoice)) {
            paymentTransaction.delete();
        }
        for (AccountingTransaction paymentTransaction : getManualPaymentTransactions(outgoingInvoice)) {
            paymentTransaction.delete();
        }

        final Account internalSuppliersAccount = CafeSetup.getCafe().getAccounts().getInternalSuppliersAccount();
        // One total from the incoming invoice's items is used for both payments, so the two sides
        // always carry equal sums.
        final BigDecimal totalSum = DocumentHelper.calcItemSum(incomingInvoice);
        final AccountingTransaction incomingPayment = DocumentHelper.createIncomingPayment(incomingInvoice, null,
                totalSum, internalSuppliersAccount, paidDate, incomingInvoice.getManualPaymentTransactionsTypeStrict());
        incomingPayment.save();

        final AccountingTransaction outgoingPayment = DocumentHelper.createOutgoingPayment(outgoingInvoice, null,
                totalSum, internalSuppliersAccount, paidDate, outgoingInvoice.getManualPaymentTransactionsTypeStrict());
        outgoingPayment.save();
    }


    /* поиск связанной расходной накладной для внутреннего перемещения */
    @Nullable
    public static OutgoingInvoice findLinkedInvoice(IncomingInvoice incomingInvoice) {
        // Scans every cached outgoing invoice and keeps those whose internal incoming invoice id
        // equals this invoice's id; with no match the result is null.
        final Collection<OutgoingInvoice> outgoingInvoices = RestoServiceLocator.get(AsyncEntityManager.class).getAllCached(OutgoingInvoice.class);
        final Collection<OutgoingInvoice> reduce = Collections2.filter(outgoingInvoices,
                Predicates.compose(Predicates.equalTo(incomingInvoice.getId()), OutgoingInvoice.FUNCTION_INTERNAL_INCOMING_INVOICE_ID));
        return CollectionsUtil.firstOrNull(reduce);
    }

    public static IncomingInvoice findLinkedInvoice(OutgoingInvoice outgoingInvoice) {
        return outgoingInvoice.getLinkedIncomingInvoice();
    }

    public static Iterable<AccountingTransaction> getAllPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        // All three getters share one DAO query and differ only in the document's own predicate
        // for payment transactions.
        return getPaymentTransactions(document, document::isPaymentTransaction);
    }

    public static Iterable<AccountingTransaction> getManualPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        return getPaymentTransactions(document, document::isManualPaymentTransaction);
    }

    public static Iterable<AccountingTransaction> getAutoPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        return getPaymentTransactions(document, document::isAutoPaymentTransaction);
    }

    /**
     * Возвращает список транзакций оплаты документа
     *
     * @param document документ для которого совершена транзакция
     * @param filter   фильтр, отбирающий только нужные типы транзакции
     */
    private static Iterable<AccountingTransaction> getPaymentTransactions(
            @NotNull AbstractInvoiceDocument<?> document, @NotNull Predicate<AccountingTransaction> filter) {
        // Loads every transaction tied to the document and returns the filtered ones as a new
        // list.
        final Collection<AccountingTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class).getByDocument(document);
        return transactions.stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * Возвращает корреспондирующий счёт для отметки о поставке.
     *
     * @param docType      тип текущего документа
     * @param counteragent котрагент(клиент)
     * @return счёт для главного дебета в транзакции
     */
    @NotNull
    public static Account getRevenueDebitAccountFor(@NotNull DocumentType docType, @Nullable User counteragent) {
        // Each switch case reads the account from the cafe's account setup. With a null
        // counteragent, a returned incoming invoice and an outgoing invoice fall back to the
        // suppliers account, the latter with a warning. An outgoing service falls back to incoming
        // revenue. Types not listed throw.
        switch (docType) {
            case INCOMING_INVOICE:
            case INCOMING_SERVICE:
            case RETURNED_INVOICE:
                return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
            case INCOMING_RETURNED_INVOICE:
                return counteragent == null ? CafeSetup.getCafe().getAccounts().getSuppliersAccount()
                        : getRevenueDebitAccountFor(counteragent);
            case SALES_DOCUMENT:
            case SALES_RETURN_DOCUMENT:
                return CafeSetup.getCafe().getAccounts().getRevenueIncoming();
            case OUTGOING_INVOICE:
                if (counteragent == null) {
                    LOG.warn.format("Null counteragent for document type %s, returning default %s",
                            DocumentType.OUTGOING_INVOICE, CafeSetup.getCafe().getAccounts().getSuppliersAccount());
                    return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
                }
                return getRevenueDebitAccountFor(counteragent);
            case OUTGOING_SERVICE:
                return counteragent == null ?
                        CafeSetup.getCafe().getAccounts().getRevenueIncoming() : getRevenueDebitAccountFor(counteragent);
            default:
                throw RestoException.format("Cannot determine central account for document type %s", docType);
        }
    }

    /**
     * Возвращает корреспондирующий счёт для отметки о поставке для расходных накладных по типу клиента
     */
    private static Account getRevenueDebitAccountFor(@NotNull User counteragent) {
        // Checks run in this order, so a user flagged as both supplier and client maps to the
        // suppliers account. A user with none of the three flags throws.
        if (counteragent.isSupplier()) {
            return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
        }
        if (counteragent.isClient()) {
            return CafeSetup.getCafe().getAccounts().getClientDeposits();
        }
        if (counteragent.isEmployee()) {
            return CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        }
        throw RestoException.format("Unknown client type for outgoing invoice: %s", counteragent);
    }

    public static Permission getPermissionByDocumentType(DocumentType type) {
        return Permission.CAN_ACCESS_INVOICE_PAYMENT;
    }

    /**
     * Создаёт исходящий платёж.
     *
     * @param document                 - счёт на оплату
     * @param cashFlowCategory         - статья ДДС
     * @param sum                      - сумма
     * @param account                  - дебетовый счет
     * @param paidDate                 - дата оплаты
     * @param paymentTransactionType   - тип транзакции для оплаты
     */
    public static AccountingTransaction createOutgoingPayment(AbstractInvoiceDocument<?> document, @Nullable CashFlowCategory cashFlowCategory,
                                                              BigDecimal sum, Account account, Date paidDate, TransactionType paymentTransactionType) {
        final Collection<? extends DepartmentEntity> departments = document.getDepartments();
        DepartmentEntity department = null;
        // A department is attached only when the document has exactly one; with zero or several,
        // both the transaction and the permission check get none.
        if (departments.size() == 1) {
            department = departments.iterator().next();
        }

        final Account centralAccount = Objects.requireNonNull(DocumentHelper.getRevenueDebitAccountFor(document.getType(), document.getSupplier()));
        HashSet<DepartmentEntity> departmentEntities = null;
        if (department != null) {
            departmentEntities = Sets.newHashSet(department);
        }
        // Permissions are checked for both accounts the transaction will touch, before any
        // transaction is built.
        PermissionHelper.checkResponsibilityAndPermissions(
                Sets.newHashSet(Permission.CAN_ACCESS_INVOICE_PAYMENT),
                departmentEntities,
                Sets.newHashSet(centralAccount, account));

        Account advancePaymentAccount = CafeSetup.getCafe().getAccounts().getSuppliersAdvancePaymentAccount();
        // The first part is the correspondent account with the supplier. The second part is the
        // given account, which names the supplier as counteragent only when it is the suppliers'
        // advance payment account. The transaction also takes the document number and department.
        final TransactionSettings settings
                = new TransactionSettings(paidDate, paymentTransactionType,
                new AccountingTransactionPart(centralAccount, document.getSupplier()),
                new AccountingTransactionPart(account, advancePaymentAccount.equals(account) ? document.getSupplier() : null),
                sum)
                .cashFlowCategory(cashFlowCategory)
                .num(document.getDocumentNumber())
                .department(department);
        return new AccountingTransaction(settings, document);
    }

    /**
     * Создаёт входящий платёж.
     *
     * @param invoiceDocument     - счёт на оплату
     * @param cashFlowCategory - статья ДДС
     * @param paidSum          - оплаченная сумма
     * @param account          - дебетовый счет
     * @param paidDate         - дата оплаты
     */
    public static AccountingTransaction createIncomingPayment(AbstractInvoiceDocument<?> invoiceDocument, @Nullable CashFlowCategory cashFlowCategory,
                                                              BigDecimal paidSum, Account account, Date paidDate, TransactionType paymentTransactionType) {
        final Account advancePaymentAccount = CafeSetup.getCafe().getAccounts().getSuppliersAdvancePaymentAccount();
        User supplier = invoiceDocument.getSupplier();

        // The paying account carries the supplier only when it is the advance payment account;
        // otherwise it has no counteragent.
        final User counteragent = advancePaymentAccount.equals(account) ? supplier : null;
        final Account suppliersAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();

        // Parts are ordered opposite to createOutgoingPayment: the given account comes first and
        // the suppliers account second. The second part always names the supplier, whatever the
        // document type.
        final TransactionSettings settings =
                new TransactionSettings(paidDate, paymentTransactionType,
                        new AccountingTransactionPart(account, counteragent),
                        new AccountingTransactionPart(suppliersAccount, supplier),
                        paidSum)
                        .cashFlowCategory(cashFlowCategory);
        final Collection<? extends DepartmentEntity> departments = invoiceDocument.getDepartments();
        // As in createOutgoingPayment, a department is set only for single-department documents.
        if (departments.size() == 1) {
            settings.department(departments.iterator().next());
        }
        return new AccountingTransaction(settings, invoiceDocument);
    }

    /**
     * Переобрабатывает указанные документы.
     * Для документов со статусом PROCESSED увеличивает ревизию и заново проводит документ, остальные документы пропускает.
     *
     * @param documentIds                id документов
     * @param partialReprocessingAllowed true - перед переобработкой документ клонируется
     */
    @Transactional
    public static Collection<ProcessableDocument<?>> reprocessDocumentsByIds(@Nullable Collection<Guid> documentIds, boolean partialReprocessingAllowed) {
        // One timestamp is shared by every document in the batch.
        final Date reprocessDate = new Date();
        return processDocumentsByIds(documentIds, documentOld -> {
            if (documentOld.getStatus() != DocumentStatus.PROCESSED) {
                LOG.warn.format("Will not reprocess not processed document: %s", documentOld);
                // Unprocessed documents are returned unchanged and still appear in the result
                // collection.
                return documentOld;
            }

            LOG.info("Reprocessing document: " + documentOld);

            // With partial reprocessing the work is done on a deep clone made by XMLConverter, not
            // on the loaded instance.
            final ProcessableDocument<?> documentNew = partialReprocessingAllowed
                    ? (ProcessableDocument<?>) XMLConverter.INSTANCE.deepClone(documentOld, false)
                    : documentOld;

            documentNew.bumpRevision();
            // A null comment becomes a single space; otherwise one space is appended.
            documentNew.setComment(MoreObjects.firstNonNull(documentOld.getComment(), "") + " ");

            documentNew.saveAndProcess(null, reprocessDate);
            return documentNew;
        });
    }

    @Transactional
    public static <TResult> Collection<TResult> processDocumentsByIds(@Nullable Collection<Guid> documentIds,
                                                                      Function<ProcessableDocument<?>, TResult> function) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Runs before the empty-input check, so calling outside the executor context fails even
        // with no ids.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Null and empty input both give a new empty mutable list.
        if (documentIds == null || documentIds.isEmpty()) {
            LOG.info("No documents to reprocess");
            return new ArrayList<>();
        }

        final Collection<TResult> result = new ArrayList<>();
        // The whole batch runs inside a single store session template.
        StoreSessionTemplate.create().exec(() -> {
            for (Guid documentId : documentIds) {
                // Documents are loaded and handled in the iteration order of the id collection,
                // and the results keep that order.
                final ProcessableDocument<?> documentOld = em.get(ProcessableDocument.class, documentId);
                if (documentOld == null) {
                    LOG.warn.format("Document to process not found (is it before period start?): %s", documentId);
                    // Skipped ids add nothing to the result, so it can be shorter than the input.
                    continue;
                }
                if (documentOld.getDepartments() == null) {
                    LOG.warn.format("Document with null departments ignored: %s", documentOld);
                    continue;
                }
                if (documentOld.getDateIncoming().before(em.getPeriodStartDate())) {
                    LOG.warn.format("Document is before user period start %tF %<tT, ignored: %s", em.getPeriodStartDate(), documentOld);
                    continue;
                }

                // anyMatch stops at the first closed department, so only that one is logged.
                final boolean inClosedPeriod = documentOld.getDepartments().stream().anyMatch(department -> {
                    final boolean isInClosedPeriod = department.isDateInClosedPeriod(documentOld.getDateIncoming());
                    if (isInClosedPeriod) {
                        LOG.warn.format("Period has been closed %tF %<tT for department %s, document ignored: %s",
                                department.getPeriodCloseDate(), department, documentOld);
                    }
                    return isInClosedPeriod;
                });
                if (inClosedPeriod) {
                    continue;
                }

                // Whatever the function returns, null included, is added to the result.
                final TResult resultDocument = function.apply(documentOld);
                result.add(resultDocument);
            }
        });
        return result;
    }

    @Nullable
    public static Date getPaymentDate(@NotNull Date documentDate, @NotNull User supplier) {
        // Without a payment delay there is no due date.
        if (supplier.getPaymentDelay() == null) {
            return null;
        }

        LocalDate result = new LocalDate(documentDate);
        result = result.plusDays(supplier.getPaymentDelay());

        if (supplier.getPaymentWeekday() != null) {
            // Moves forward one day at a time until the weekday matches. A date landing on a
            // Monday with Friday as payment weekday is pushed four days, to that Friday.
            while (WeekDays.getBy(new LocalDateTime(result.toDate())) != supplier.getPaymentWeekday()) {
                result = result.plusDays(1);
            }
        }
        return result.toDate();
    }

}
