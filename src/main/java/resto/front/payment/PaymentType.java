/*
 * Abstract base for persisted, cached payment types: it holds printing flags, grouping, department
 * scope, category and cash-flow settings, and subclasses supply the default payment method,
 * transaction type and prepay rule. Each setter shown wraps its field change in updating() and
 * update(), so changes go through the entity's change tracking rather than plain assignment.
 * Department scope drives canReplicateTo, where a null set means any department. The conception is
 * not stored but read from the document processor. As a Spring InitializingBean, an instance
 * merges itself into the EntityManager once its properties are set.
 */
package resto.front.payment;

import java.util.Collection;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.DisplayableException;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.DiscountCardType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.WithCode;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({
		"amountEditable"
})
public abstract class PaymentType extends LocalizableNamePersistedEntity implements InitializingBean, MultiDepartmentableEntity, Conceptual, WithCode, Validatable {
	// When true, validate requires a non-null paymentMethod; clearing it through setPrintCheque
	// also drops the method.
	@Updatable private boolean printCheque;

	/**
	 * Схема, используемая для печати этого платежа
	 */
	@Updatable
    @DefaultNull
	@Nullable
	protected PaymentMethod paymentMethod = null;

	@Updatable
    @DefaultBool(true)
	private boolean printNonFiscalCheque = true;

	@Updatable
	private String chequeCaption;
	
	@Updatable
	private boolean combinable;
	
	// Unlike most fields this one is not marked Updatable; it is set by the constructors or
	// setPaymentGroup, and isFiscalType compares it with NON_CASH.
	@NotNull
	private PaymentGroup paymentGroup;

	@Updatable
	@DefaultNull
	private String comment;
	
	@Updatable
	@DefaultBool(false)
	private boolean hideInFront = false;
   	
    /**
    * Список подразделений, на которых возможно использование этого способа оплаты.
    * Если равно null, то может использоваться на любом подразделении.
    */
	@Updatable
    @DefaultNull
	@Nullable private Set<DepartmentEntity> departments;

	@Updatable
	@DefaultNull
	private DiscountCardType discount;
	@Updatable
	@DefaultNull
	private Collection<ProductCategory> compatibleCategories;

	@Updatable
	@DefaultNumber(0)
	private int cashMemoChequeCopiesCount;

    /**
     * Определяет, нужно ли автоматически открывать денежный ящик при проведении платежа.
     */
	@Updatable
	@DefaultBool(true)
	private boolean openCashDrawerOnPay = true;

    /**
     * Определяет, нужно ли запомнить суммму платежа в модель, как точную.
     */
    @Updatable
    @DefaultBool(false)
    private boolean setExactPrice;

    /**
     * Статья ДДС соответствующая оплате
     */
    @Updatable
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Определяет, можно ли создавать этот тип оплаты извне, с бизнеса.
     */
    @Updatable
    @DefaultBool(false)
    private boolean canBeCreatedExternallyFromBiz = false;

    @Updatable
	@DefaultNull
    @Nullable
    private String code;
    @Updatable
    private PaymentProcessingType paymentProcessingType;

    // Starts as true, both in a new instance and as the stored default.
    @Updatable
    @DefaultBool(true)
    private boolean isApplicablePaymentType = true;

	protected PaymentType() {
	}

	// Gives an empty name and leaves group and method unset; validate still passes because
	// printCheque starts false.
	protected PaymentType(Guid id) {
		super(id, "");
	}

	// Stores the group and the optional method; printCheque stays false until set, so a null
	// method here passes validate.
	protected PaymentType(Guid id, String name, PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
		super(id, name);
		this.paymentGroup = paymentGroup;
		this.paymentMethod = paymentMethod;
	}

	// Same as the named constructor, but the name comes from a localized message resource.
	protected PaymentType(Guid id, LocalizedMessages resourceId, PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
		super(id, resourceId);
		this.paymentGroup = paymentGroup;
		this.paymentMethod = paymentMethod;
	}

    // Reports an error only when the type prints on the cheque but has no method; the message
    // carries this entity's toString, plus a displayable error built from its name. A non-printing
    // type passes whatever its method.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if(printCheque && paymentMethod == null) {
            info.error(
                    String.format("The method of fiscal payment type can not be null. %s", this), DisplayableException.error(
                    RestoServerErrors.PaymentType_is_fiscal_but_hasnt_payment_method,
                    getName()));
        }
    }

    // Subclasses return the method to use when none is configured, and may return null, as
    // WriteoffPaymentType does.
    @Nullable
	public abstract PaymentMethod getDefaultPaymentMethod();

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		updating();
		this.comment = comment;
		update();
	}

	/**
	 * Нужно ли печатать этот платеж на чеке
	 */
	public boolean isPrintCheque() {
		return printCheque;
	}

	// Turning printing off also clears paymentMethod, which keeps validate's rule (printing needs
	// a method) holding; turning it on leaves the method as it is, so a method must be set before
	// validation.
	public void setPrintCheque(boolean printCheque) {
		updating();
		this.printCheque = printCheque;
		if(!printCheque)
			paymentMethod = null;
		update();
	}

	/**
	 * Схема, используемая для печати этого платежа
	 */
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(@Nullable PaymentMethod paymentMethod) {
		updating();
		this.paymentMethod = paymentMethod;
		update();
	}

	public boolean isPrintNonFiscalCheque() {
		return printNonFiscalCheque;
	}

	public void setPrintNonFiscalCheque(boolean printNonFiscalCheque) {
		updating();
		this.printNonFiscalCheque = printNonFiscalCheque;
		update();
	}

	// Falls back to the entity name when no caption is set; e.g. a type named Card with a null
	// caption prints as Card.
	public String getChequeCaption() {
		return chequeCaption != null ? chequeCaption : getName();
	}

	public void setChequeCaption(String chequeCaption) {
		updating();
		this.chequeCaption = chequeCaption;
		update();
	}

    /**
     * Платеж можно использовать с суммой больше, чем нужно, и вернуть сдачу
     */
	public boolean isCanGiveAChange() {
		// The base type gives no change; an overriding subclass may allow overpayment.
		return false;
	}

	/**
	 * Можно ли использовать платеж одновременно с другим (например, наличные и карта)
	 */
	public boolean isCombinable() {
		return combinable;
	}

	public void setCombinable(boolean combinable) {
		updating();
		this.combinable = combinable;
		update();
	}

	public PaymentGroup getPaymentGroup() {
		return paymentGroup;
	}

	public void setPaymentGroup(PaymentGroup paymentGroup) {
		updating();
		this.paymentGroup = paymentGroup;
		update();
	}

	/**
	 * Получить тип транзакции для данного вида оплаты
	 */
	public abstract TransactionType getTransactionType();

	// Spring calls this once properties are injected; merging here puts a type defined as a bean
	// into storage.
	@Override
	public void afterPropertiesSet() throws Exception {
		RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
	}

	public String getClassName() {
		// Returns the runtime subclass name, not PaymentType.
		return this.getClass().getName();
	}

	public boolean isFiscalType() {
		// Fiscal only when both conditions hold; e.g. a NON_CASH type with printCheque false is
		// not fiscal, nor is a printed type in another group.
		return paymentGroup == PaymentGroup.NON_CASH && printCheque;
	}

	public boolean isPlatius() {
		return false;
	}

    /**
     * В этом методе определяется, можно ли производить предоплаты данным типом платежа.
     *
     * @return true, если этот тип платежа подходит для предоплаты.
     */
	public abstract boolean isAvailableAsPrepay();

	public boolean isCancelable() {
		return false;
	}

	public boolean isHideInFront() {
		return hideInFront;
	}

	public void setHideInFront(boolean hideInFront) {
		updating();
		this.hideInFront = hideInFront;
		update();
	}

    @Nullable
	@Override
	public Set<DepartmentEntity> getDepartments() {
		return departments;
	}

	@Override
	public void setDepartments(Set<DepartmentEntity> departments) {
		// The assignment is delegated to doSetDepartments inside the updating/update pair, so a
		// subclass can change how the set is stored without repeating the change tracking.
		updating();
		doSetDepartments(departments);
		update();
	}

    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        // Assigns without change tracking; call it only between updating() and update().
        this.departments = departments;
    }

    /**
     * Процессор факта продажи, связанный с этим способом оплаты.
     *
     * Результатом работы процессора является документ, в результате проведения которого сделан платеж.
     */
    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
		// The base returns the shared default item-sale processor; WriteoffPaymentType overrides
		// this and picks a processor by its document type.
		return ItemSaleEvent.DEFAULT_DOCUMENT_PROCESSOR;
	}

	public DiscountCardType getDiscount() {
		return this.discount;
	}

	public void setDiscount(DiscountCardType discount) {
		updating();
		this.discount = discount;
		update();
	}

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    @Override
    public Conception getConception() {
        // A null processor yields a null conception; this derived value is why setConception
        // refuses changes.
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = getDocumentProcessor();
        return processor != null ? processor.getConception() : null;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        // Any call throws, since the conception is computed from the processor and has no field of
        // its own.
        throw new UnsupportedOperationException();
    }

    public boolean isCanBeCreatedExternallyFromBiz() {
        return canBeCreatedExternallyFromBiz;
    }

    public void setCanBeCreatedExternallyFromBiz(boolean canBeCreatedExternallyFromBiz) {
        updating();
        this.canBeCreatedExternallyFromBiz = canBeCreatedExternallyFromBiz;
        update();
    }
	public PaymentProcessingType getPaymentProcessingType() {
		// An unset value reads as INTERNAL, so this getter returns INTERNAL rather than null.
		return paymentProcessingType == null ? PaymentProcessingType.INTERNAL : paymentProcessingType;
	}

	public void setPaymentProcessingType(PaymentProcessingType paymentProcessingType) {
		updating();
		this.paymentProcessingType = paymentProcessingType;
		update();
	}

    public boolean isApplicablePaymentType() {
        return isApplicablePaymentType;
    }

    public void setIsApplicablePaymentType(boolean isApplicablePaymentType) {
        updating();
        this.isApplicablePaymentType = isApplicablePaymentType;
        update();
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        updating();
        this.code = code;
        update();
    }
    
    /** Проверяет возможность переноса данной сущности на данный локальный ресторан **/
	public boolean canReplicateTo(DepartmentEntity targetDepartment) {
		// Goes through getDepartments, so an override of the getter is respected; an empty set,
		// unlike null, allows no department at all.
		Set<DepartmentEntity> paymentTypeDepartments = getDepartments();
		//если еще не инициализировано - равносильно доступности
        //для всех ресторанов
		if(paymentTypeDepartments == null)
			return true;
        //если целевой ресторан находится в списке допустимых, то вернуть true, иначе false
		return paymentTypeDepartments.contains(targetDepartment);
	}

    public boolean isSetExactPrice() {
        return setExactPrice;
    }

    public void setSetExactPrice(boolean setExactPrice) {
        updating();
        this.setExactPrice = setExactPrice;
        update();
    }

    public Collection<ProductCategory> getCompatibleCategories() {
        // Returned as stored and may be null, since the field defaults to null.
        return compatibleCategories;
    }

    public void setCompatibleCategories(Collection<ProductCategory> compatibleCategories) {
        updating();
        this.compatibleCategories = compatibleCategories;
        update();
    }
}
