/*
 * Base for fixes that work on one sales document owned by one department. validateDocument checks
 * that the document is processed and tied to exactly that department. Helpers then collect the
 * document's session write-off amounts, its write-off costs, and the balances just after the
 * document, limited to the department's stores. Subclasses can reduce amounts by reserved
 * quantities and re-save and reprocess a changed document through saveAndProcess.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.reports.StoreProductPair;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.utils.collect.AmountMap;

abstract class AbstractSalesDocumentFix {

    private final SalesDocument salesDocument;
    private final DepartmentEntity department;

    protected AbstractSalesDocumentFix(SalesDocument salesDocument, DepartmentEntity dep) {
        this.salesDocument = salesDocument;
        department = dep;
    }

    /**
     * Both checks throw a displayable error. A document linked to two departments fails even if
     * one of them is this department.
     */
    protected void validateDocument() {
        if (!(salesDocument.getStatus() == DocumentStatus.PROCESSED)) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_must_be_processed);
        }
        final Collection<DepartmentEntity> departments = salesDocument.getDepartments();
        if (!(departments.size() == 1 && departments.contains(department))) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_must_be_related_to_department, department);
        }
    }

    public SalesDocument getSalesDocument() {
        return salesDocument;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    @NotNull
    protected AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffAmounts() {
        // Only SESSION_WRITEOFF transactions that have a source product count; each one adds its
        // amountFrom under its source store-product pair, and other transaction types are skipped.
        final AmountMap<StoreProductPair, BigDecimal> documentAmounts = AmountMap.newInstance();
        final Collection<AccountingTransaction> accountingTransactions = getTransactionsDao().getByDocument(salesDocument);
        for (final AccountingTransaction accountingTransaction : accountingTransactions) {
            if (accountingTransaction.getType() == TransactionType.SESSION_WRITEOFF &&
                    accountingTransaction.getProductFrom() != null) {
                documentAmounts.add(accountingTransaction.getFromPart().getStoreProductPair(), accountingTransaction.getAmountFrom());
            }
        }
        return documentAmounts;
    }

    protected static TransactionsDao getTransactionsDao() {
        return RestoServiceLocator.get(TransactionsDao.class);
    }

    @NotNull
    protected AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffCosts() {
        // The costs come from SalesDocumentsFixer for this same document, so they are keyed by the
        // same store-product pairs as the write-off amounts.
        return SalesDocumentsFixer.getDocumentWriteoffCosts(salesDocument);
    }

    protected Set<Store> getValidStores() {
        return getStoresByDepartment(department);
    }

    /**
     * Scans every non-deleted store. The department is the receiver of equals, so a store with no
     * department simply doesn't match; the department itself must not be null.
     */
    static Set<Store> getStoresByDepartment(DepartmentEntity department) {
        final Set<Store> validStores = Sets.newHashSet();
        for (final Store store : getEntityManager().getAllNotDeletedCopy(Store.class)) {
            if (department.equals(store.getDepartment())) {
                validStores.add(store);
            }
        }
        return validStores;
    }

    @NotNull
    protected static EntityManager getEntityManager() {
        return RestoServiceLocator.get(EntityManager.class);
    }

    protected AmountMap<StoreProductPair, BigDecimal> getAmountsAfterDocument() {
        // Takes the detailed balances at one second past the document's incoming date, then keeps
        // only the pairs whose store belongs to the department.
        final Map<StoreProductPair, BigDecimal> amounts =
                getTransactionsDao().getTotalDetailedAmount(new DateTime(getSalesDocument().getDateIncoming()).plusSeconds(1).toDate()).getAmounts();
        final Set<Store> stores = getValidStores();
        return AmountMap.newInstance(Maps.filterKeys(amounts, input -> stores.contains(input.getStore())));
    }

    protected static void reprocessDocument(ProcessableDocument<?> doc) {
        doc.saveAndProcess(doc.getUserModified(), doc.getDateIncoming());
    }

    protected static void subtractReservedAmounts(AmountMap<StoreProductPair, BigDecimal> amounts, AmountMap<StoreProductPair, BigDecimal> reserved) {
        // Loops over a copy of the key set because amounts.remove changes the map during the loop.
        // Keys found only in reserved are ignored.
        for (StoreProductPair key : Sets.newHashSet(amounts.getAmounts().keySet())) {
            BigDecimal reservedAmount;
            if (reserved.contains(key)) {
                reservedAmount = reserved.getAmount(key);
            } else {
                reservedAmount = null;
            }
            // Only positive reserved amounts are subtracted, and a key whose result is zero or
            // less is dropped. For example, amount 5 with 3 reserved leaves 2, while 5 with 7
            // reserved removes the key.
            if (reservedAmount != null && reservedAmount.signum() > 0) {
                amounts.subtract(key, reservedAmount);
                BigDecimal currentAmount = amounts.getAmount(key);
                if (currentAmount.signum() <= 0) {
                    amounts.remove(key);
                }
            }
        }
    }
}
