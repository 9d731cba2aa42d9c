/*
 * Replicates only accounting transactions whose type reports isReplicated, both as a per-entity
 * check and as a query criterion. After a replicated transaction is saved, two things follow. On a
 * chain target, it may auto-pay the invoice it references together with that invoice's linked
 * counterpart. It also stores the number of a cash order document built from the transaction's
 * cash order number.
 */
package resto.replication.processor;

import com.google.common.base.Strings;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.stub.StubDocument;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.TransactionIsReplicatableDiscriminator;
import resto.replication.ReplicationContext;

/**
 * Репликуются только те транзакции, которые необходимо синхронизировать (см. {@link TransactionType#isReplicated()}).
 */
public class AccountingTransactionProcessor extends AbstractDataProcessor<AccountingTransaction> implements TransactionIsReplicatableDiscriminator {

    public AccountingTransactionProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull AccountingTransaction o) {
        // The per-entity filter; getCriterion separately narrows the query to
        // TransactionType.getReplicatedTypes().
        return o.getType().isReplicated();
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull AccountingTransaction at, ReplicationContext replicationContext) {
        // Auto-payment is handled first, and the cash order number is saved afterwards.
        processInvoiceAutoPaymentOnChain(at, replicationContext);
        processCashOrderNumber(at);
    }

    private void processCashOrderNumber(@NotNull AccountingTransaction at) {
        // Skipped for a null or empty number, and also when createCashOrderDocument returns null.
        if (!Strings.isNullOrEmpty(at.getCashOrderNumber())) {
            StubDocument cashOrder = at.createCashOrderDocument();
            if (cashOrder != null) {
                cashOrder.saveNumber();
            }
        }
    }

    private void processInvoiceAutoPaymentOnChain(AccountingTransaction at, ReplicationContext replicationContext) {

        // A chain of early returns. The method acts only when the target is a chain node, the
        // autopay property is on, the transaction has a document id, its type is INVOICE_PAYMENT
        // or OUTGOING_DOCUMENT_PAYMENT, the invoice exists and a linked invoice is found.
        if (!replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return;
        }

        boolean autopayInternalTransfer = RestoServiceLocator.get(RestoProperties.class).getAutopayInternalTransfer();

        if (!autopayInternalTransfer) {
            return;
        }

        Guid documentId = at.getDocumentId();
        if (documentId == null) {
            return;
        }

        TransactionType type = at.getType();
        if (type != TransactionType.INVOICE_PAYMENT && type != TransactionType.OUTGOING_DOCUMENT_PAYMENT) {
            return;
        }

        AbstractInvoiceDocument<?> invoice = RestoServiceLocator.get(EntityManager.class).get(AbstractInvoiceDocument.class, documentId);
        if (invoice == null) {
            return;
        }

        final AbstractDocument linkedInvoice;
        // Any invoice that is not an IncomingInvoice is handled as an OutgoingInvoice here and
        // again below.
        if (invoice instanceof IncomingInvoice) {
            linkedInvoice = DocumentHelper.findLinkedInvoice((IncomingInvoice) invoice);
        } else {
            linkedInvoice = DocumentHelper.findLinkedInvoice((OutgoingInvoice) invoice);
        }

        if (linkedInvoice == null) {
            return;
        }

        // Nothing is paid unless both documents are processed. Same-jur-person pairs get an
        // internal-transfer auto-payment dated with the transaction date; otherwise only the
        // referenced invoice receives onPayment with this transaction.
        if (DocumentHelper.isProcessed(invoice) && DocumentHelper.isProcessed((AbstractInvoiceDocument) linkedInvoice)) {

            if (DocumentHelper.isSameJurPerson(invoice.getSingleDepartment(), ((AbstractInvoiceDocument) linkedInvoice).getSingleDepartment())) {

                // This puts the pair into incoming/outgoing order, whichever of the two the
                // transaction referenced.
                IncomingInvoice incomingInvoice;
                OutgoingInvoice outgoingInvoice;
                if (invoice instanceof IncomingInvoice) {
                    incomingInvoice = (IncomingInvoice) invoice;
                    outgoingInvoice = (OutgoingInvoice) linkedInvoice;
                } else {
                    incomingInvoice = (IncomingInvoice) linkedInvoice;
                    outgoingInvoice = (OutgoingInvoice) invoice;
                }
                DocumentHelper.autoPayInternalTransferSameJurPerson(incomingInvoice, outgoingInvoice, at.getDate());

            } else {
                invoice.onPayment(at);
            }
        }
    }


    @Override
    public Criterion getCriterion(Class replicatedClass, ReplicationContext replicationContext) {

        // This pushes the replicated-type filter into the query, so unreplicated transactions are
        // not loaded at all.
        return AccountingTransaction.TYPE.isIn(TransactionType.getReplicatedTypes());

    }
}
