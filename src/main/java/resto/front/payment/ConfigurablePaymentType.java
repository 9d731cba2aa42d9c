/*
 * A payment type that takes its payment method, default payment method, fiscal flag and cheque
 * printing from a base payment type, and holds its own document processor and copy count. It has
 * no transaction type and is never offered for prepayment. validate records an error when the
 * processor has departments the type lacks, or when the type is combinable. Setting departments
 * also pushes the same set onto a multi-departmentable processor, and reading them falls back to
 * all non-deleted departments when none are set.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.utils.log4j.RestoLogger;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Настраиваемый способ оплаты.
 * Предоставляет возможность задать базовый способ оплаты и обработчик документа.
 */
@DataClass
public class ConfigurablePaymentType extends PaymentType implements Validatable, Conceptual {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Базовый способ оплаты.
     */
    @Updatable
    @NotNull
    private PaymentType basePaymentType;

    /**
     * Документ, фиксирующий приход по способу оплаты
     */
    @Updatable
    @NotNull
    private DocumentProcessor documentProcessor;

    /**
     * Количество печатаемых экземпляров документа.
     */
    @Updatable
    @DefaultNumber(1)
    private int docCopiesCount = 1;


    @SuppressWarnings("UnusedDeclaration") // Used externally
    @ConstructorWithoutArgs(publicInSharp=true)
    public ConfigurablePaymentType() {
    }

    public ConfigurablePaymentType(Guid id) {
        super(id);
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        // Throws NullPointerException while basePaymentType is unset, as after the no-arg
        // constructor; the other delegating methods share this precondition.
        return basePaymentType.getDefaultPaymentMethod();
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return basePaymentType.getPaymentMethod();
    }

    @Override
    public TransactionType getTransactionType() {
        // Returns null instead of a transaction type, so callers must handle the null.
        return null;
    }

    @Override
    public boolean isFiscalType() {
        return basePaymentType.isFiscalType();
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    public PaymentType getBasePaymentType() {
        return basePaymentType;
    }

    public void setBasePaymentType(PaymentType basePaymentType) {
        updating();

        this.basePaymentType = basePaymentType;

        update();
    }

    public void setDocumentProcessor(DocumentProcessor documentProcessor) {
        updating();

        this.documentProcessor = documentProcessor;

        update();
    }
    
    public int getDocCopiesCount() {
        return docCopiesCount;
    }

    public void setDocCopiesCount(int docCopiesCount) {
        updating();

        this.docCopiesCount = docCopiesCount;

        update();
    }

    @Nullable
    @Override
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return documentProcessor;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = getDocumentProcessor();
        // A null processor fails instanceof, so the department check is skipped.
        if (processor instanceof MultiDepartmentableEntity) {
            Set<DepartmentEntity> paymentTypeDepartments = getDepartments();
            // The getDepartments override replaces a null set with all departments, so in this
            // class the set here is not null.
            if (paymentTypeDepartments != null) {
                Set<DepartmentEntity> processorDepartments = ((MultiDepartmentableEntity) processor).getDepartments();
                if (processorDepartments != null &&
                    !Sets.difference(processorDepartments, paymentTypeDepartments).isEmpty()) {
                    info.error(String.format("Document processor of payment type %s has extra departments", this));
                }
            }
        }
        // Runs even after the department error, so one validation can record two errors.
        if (isCombinable()) {
            info.error(String.format("%s is combinable. Configurable payment type cannot be combinable.", this));
        }
    }

    @Override
    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        // The type's departments are set first, then the same set goes to the processor, so the
        // validate check does not fire for a processor that stores the set as given.
        super.doSetDepartments(departments);

        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = getDocumentProcessor();
        if (processor instanceof MultiDepartmentableEntity) {
            ((MultiDepartmentableEntity) processor).setDepartments(departments);
        }
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments = super.getDepartments();
        if (departments == null) {
            // Отделения не заданы — считаем доступными все неудалённые отделения.
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // In this branch a new HashSet is built on each call, so changing it does not change
            // the stored departments.
            departments = Sets.newHashSet(entityManager.getAllNotDeletedCopy(DepartmentEntity.class));
        }

        return departments;
    }

    /**
     * {@inheritDoc}<br/>
     * Переопределен метод <code>isPrintCheque</code>, так как свойство "печать чека" у добавляемого платежного
     * типа недоступно, а значение берется из базового платежного типа
     */
    @Override
    public boolean isPrintCheque() {
        return basePaymentType.isPrintCheque();
    }

    /**
     * {@inheritDoc}<br/>
     * Переопределен метод <code>setPrintCheque</code>, так как свойство "печать чека" у добавляемого платежного
     * типа недоступно, а значение берется из базового платежного типа
     */
    @Override
    public void setPrintCheque(boolean printCheque) {
        // Logs an error with a stack trace instead of throwing, so the call returns normally and
        // the flag stays whatever the base type reports.
        LOG.error.stacktrace(
            new UnsupportedOperationException("ConfigurablePaymentType.setPrintCheque not supported"));
    }
}
