package resto.front.payment;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizedMessages;

/**
 * Who may pay on credit is controlled by three flags. By default only clients may; employees and
 * suppliers may not.
 */
@DataClass
public class CreditPaymentType extends PaymentType {
	
	/**
	 * Доступен ли для оплаты сотрудникам
	 */
	@Updatable
	@DefaultBool(false)
	private boolean forEmploeeys;
	
	/**
	 * Доступен ли для оплаты клиентам
	 */
	@Updatable
	@DefaultBool(true)
	private boolean forClients;
	
	/**
	 * Доступен ли для оплаты поставщикам
	 */
	@Updatable
	@DefaultBool(false)
	private boolean forSuppliers;
	
	/**
     * Запрашивать ли клиента при использовании типа оплаты «в долг» при проведении счёта.
     */
    @Updatable
    @DefaultBool(false)
    private boolean authByCounteragent;

    /**
     * Запрашивать ли сотрудника при использовании типа оплаты «в долг» при проведении счёта.
     */
    @Updatable
    @DefaultBool(false)
    private boolean authByEmployee;

    /**
     * Возможно ли использование этого платежного типа для проведения доставки на имя клиента?
     */
    @Updatable
    @DefaultBool(false)
    private boolean useInDeliveryForCounteragents;

    /**
     * Настраиваемый процессор документа. Если null, используется платформенный.
     */
    @Updatable
    @Nullable
    private DocumentProcessor documentProcessor;

    /**
     * Шаблон номера доставки
     */
    @Updatable
    @Nullable
    private String deliveryNumberTemplate;

    /**
     * Является ли номер доставки суффиксом.
     */
    @Updatable
    @DefaultBool(false)
    private boolean deliveryNumberIsSuffix;

	@SuppressWarnings("UnusedDeclaration") // Used externally
	@ConstructorWithoutArgs(publicInSharp=true)
	protected CreditPaymentType() {
		super();

        // These are the same values the field declarations would give. The fields are still set
        // explicitly for objects built through this constructor.
        this.deliveryNumberTemplate = null;
        this.deliveryNumberIsSuffix = false;
	}
	
	/**
	 * Credit sits in the NON_CASH group and has no payment method. It is combinable and prints no
	 * cheque. These flags are set before save() so they are stored with the first save.
	 */
	public CreditPaymentType(Guid id, String name) {
		super(id, name, PaymentGroup.NON_CASH, null);

		setCombinable(true /* combinable */);
        setPrintCheque(false);

		save();
	}

    /**
     * Same setup as the name constructor, with a localized name.
     */
    public CreditPaymentType(Guid id, LocalizedMessages resourceId) {
        super(id, resourceId, PaymentGroup.NON_CASH, null);

        setCombinable(true /* combinable */);
        setPrintCheque(false);

        save();
    }

	@Override
	public PaymentMethod getDefaultPaymentMethod() {
		// The default is the predefined postpay method, not the method of this instance.
		return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
	}
	
	@Override
	public TransactionType getTransactionType() {
		return TransactionType.CREDIT;
	}

	/**
	 * Credit can never be used as a prepayment.
	 */
	@Override
	public boolean isAvailableAsPrepay() {
		return false;
	}
	
	public boolean isForEmploeeys() {
		return forEmploeeys;
	}
	
	/**
	 * Like every setter here, the assignment sits between updating() and update().
	 */
	public void setForEmploeeys(boolean forEmploeeys) {
		updating();
		
		this.forEmploeeys = forEmploeeys;
		
		update();
	}
	
	public boolean isForClients() {
		return forClients;
	}
	
	public void setForClients(boolean forClients) {
		updating();
		
		this.forClients = forClients;
		
		update();
	}
	
	public boolean isForSuppliers() {
		return forSuppliers;
	}
	
	public void setForSuppliers(boolean forSuppliers) {
		updating();
		
		this.forSuppliers = forSuppliers;
		
		update();
	}

	/**
     * Запрашивать ли клиента при использовании типа оплаты «в долг» при проведении счёта.
     * @return Возвращает значение, говорящее о том, нужно ли запрашивать клиента.
     */
    public boolean isAuthByCounteragent() {
        return authByCounteragent;
    }

    public void setAuthByCounteragent(boolean authByCounteragent) {
        updating();
		
        this.authByCounteragent = authByCounteragent;
		
        update();
    }

    /**
     * Запрашивать ли сотрудника при использовании типа оплаты «в долг» при проведении счёта.
     * @return Возвращает значение, говорящее о том, нужно ли запрашивать сотрудника.
     */
    public boolean isAuthByEmployee() {
        return authByEmployee;
    }

    public void setAuthByEmployee(boolean authByEmployee) {
        updating();
		
        this.authByEmployee = authByEmployee;
		
        update();
    }

    /**
     * Возможно ли использование этого платежного типа для проведения доставки на имя клиента?
     * @return Возвращает значение, говорящее о том, возможно ли использование 
     * этого платежного типа для проведения доставки.
     */
    public boolean isUseInDeliveryForCounteragents() {
        return useInDeliveryForCounteragents;
    }

    public void setUseInDeliveryForCounteragents(boolean useInDeliveryForCounteragents) {
        updating();
		
        this.useInDeliveryForCounteragents = useInDeliveryForCounteragents;
		
        update();
    }
    
    /**
     * A processor set on this type takes precedence. When it is null, the one from PaymentType is
     * used.
     */
    @Nullable
    @Override
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        if (documentProcessor != null) {
            return documentProcessor;
        }
        return super.getDocumentProcessor();
    }
    
    public void setDocumentProcessor(@Nullable DocumentProcessor documentProcessor) {
        updating();

        this.documentProcessor = documentProcessor;

        update();
    }

    /**
     * This class only reads the delivery number fields; it has no setters for them.
     */
    @Nullable
    public String getDeliveryNumberTemplate() {
        return deliveryNumberTemplate;
    }

    public boolean isDeliveryNumberIsSuffix() {
        return deliveryNumberIsSuffix;
    }
}
