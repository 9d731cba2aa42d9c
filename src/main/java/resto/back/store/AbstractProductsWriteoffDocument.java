package resto.back.store;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

/**
 * Базовый класс для документов списания по номенклатуре
 * @param <T> тип строки документа
 * @param <THeader> тип заголовка документа
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractProductsWriteoffDocument<T extends AbstractProductsWriteoffDocumentItem, THeader extends DocumentHeader> extends AbstractStoreDocument<T> implements AssemblyWriteoffDocument<T>, PartiallyProcessableDocument<T, THeader> {
    /** Свойство для работы с полем {@link #store} */
    @SuppressWarnings("UnusedDeclaration")
    public static final Property<Store> STORE = new Property<Store>("store");

    /** Свойство для работы с полем {@link #accountTo} */
    @SuppressWarnings("UnusedDeclaration")
    public static final Property<Account> ACCOUNT_TO = new Property<Account>("accountTo");

    /**
     * Основной склад документа. При списании отображается
     * как отправитель, при оприходовании - как получатель.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Store store;

    /**
     * Куда списываем. Это может быть сотрудник, логистика, счет расходов или другой склад. 
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Account accountTo;

    /**
     * Если списали на сотрудника, это его идентификатор 
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragentTo;

    /**
     * Операционный день, к которому привязан документ.
     */
    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;

    /**
     * Автоматический ли документ ("сборка").
     */
    @SuppressWarnings("FieldMayBeFinal")
    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    /**
     * Идентификатор сессии, которая привела к созданию документа
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    /**
     * @return id сессии, в которой был пробит / создан документ / заказ
     */
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    /**
     * Установка id сессии, в которой был пробит / создан документ / заказ
     * @param sessionId id сессии, в которой был пробит / создан документ / заказ
     */
    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Автоматическое ли списание "сборка".
     * @return признак автоматического списания
     */
    @Override
    public boolean isAutomatic() {
        // Comparing with Boolean.TRUE treats a null stored value as false, so rows loaded without
        // this column read as not automatic.
        return Boolean.TRUE.equals(isAutomatic);
    }

    /** Установка признака автоматического списания */
    @Override
    public void setAutomatic(boolean automatic) {
        // The change is wrapped in updating()/update() so the change tracking is notified;
        // setCorrected below assigns directly without this wrapping.
        updating();
        isAutomatic = automatic;
        update();
    }

    /**
     * Признак того, сделан ли на основе списания корректировочный документ по изменению рецептуры или объема порций блюда,
     * содержавшего продукты данного списания.
     */
    @SuppressWarnings("FieldMayBeFinal")
    @DefaultBool(false)
    private Boolean isCorrected = Boolean.FALSE;

    /**
     * @return признак того, является ли документ корректировочным
     */
    @Override
    public boolean isCorrected() {
        // A null stored value reads as false, as with isAutomatic.
        return Boolean.TRUE.equals(isCorrected);
    }

    /**
     * @param corrected признак того, является ли документ корректировочным
     */
    @Override
    public void setCorrected(boolean corrected) {
        isCorrected = corrected;
    }

    @ConstructorWithoutArgs
    protected AbstractProductsWriteoffDocument() {
        store = null;
        accountTo = null;
    }

    protected AbstractProductsWriteoffDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
                                               @org.jetbrains.annotations.NotNull String documentNumber,
                                               @org.jetbrains.annotations.NotNull Store store,
                                               @org.jetbrains.annotations.NotNull Account accountTo) {
        super(documentNumber, dateIncoming);

        this.store = store;
        this.accountTo = accountTo;
    }

    /**
     * Конструктор, используемый для создания нового документа при дублировании существующего.
     *
     * @param originalDocument оригинальный документ
     * @param newDocumentNumber номер нового документа
     */
    protected AbstractProductsWriteoffDocument(@org.jetbrains.annotations.NotNull AbstractProductsWriteoffDocument<?, ?> originalDocument,
                                               @org.jetbrains.annotations.NotNull String newDocumentNumber) {
        // The copy keeps the date, the store and the target account; counteragent, session, flags
        // and rows are not copied here.
        this(originalDocument.getDateIncoming(),
                newDocumentNumber,
                originalDocument.getStoreFrom(),
                originalDocument.getAccountTo());
    }

    /**
     * Получает основной склад документа. При списании отображается
     * как отправитель, при оприходовании - как получатель.
     *
     * @return основной склад документа.
     */
    public Store getStoreFrom() {
        return store;
    }

    /**
     * Устанавливает основной склад документа. При списании отображается
     * как отправитель, при оприходовании - как получатель.
     *
     * @param store основной склад документа.
     * Не может быть null
     */
    public void setStoreFrom(@org.jetbrains.annotations.NotNull Store store) {
        // Compares by reference, so assigning the same store object does not fire the update
        // notifications.
        if (this.store != store) {
            updating();
            this.store = store;
            update();
        }
    }

    /**
     * Получает счет, относящийся к документу. Как правило, это уменьшаемый счет - для приходных
     * документов, увеличиваемый - для расходных.
     *
     * @return уменьшаемый для приходных документов, увеличиваемый для расходных
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Account getAccountTo() {
        return accountTo;
    }

    /**
     * Устанавливает счет, относящийся к документу
     *
     * @param accountTo счет, относящийся к документу. Как правило, это уменьшаемый счет - для
     * расходных документов и т.д.
     * @see #getAccountTo()
     */
    public void setAccountTo(@org.jetbrains.annotations.NotNull Account accountTo) {
        updating();
        this.accountTo = accountTo;
        update();
    }

    /**
     * Если списание списали на сотрудника (т.е. уменьшаемый счет - счет расходов), то здесь задан
     * этот "сотрудник", чтобы по его истории можно было увидеть, что с него списали. Иначе - здесь
     * должен быть null.
     *
     * @return сотрудник, на которого списали
     */
    @Override
    public User getCounteragentTo() {
        return counteragentTo;
    }

    /**
     * Устанавливает сотрудника, на которого списывается продукт
     */
    public void setCounteragentTo(User counteragentTo) {
        updating();
        this.counteragentTo = counteragentTo;
        update();
    }

    /**
     * Проверяет можно ли частично обработать документ: если изменились шапка документа
     * или добавились-удалились строки, то полная переобработка
     * @param oldDocument старая версия документа
     * @return true - если возможна частичная обработка, иначе false
     */
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // Unchecked cast: callers must pass a document of this same class, otherwise a
        // ClassCastException is thrown.
        AbstractProductsWriteoffDocument<T, THeader> doc = (AbstractProductsWriteoffDocument<T, THeader>) oldDocument;

        // Any change to the header, store, target account, counteragent, session or correction
        // flag forces full reprocessing; only row changes may be reprocessed one by one.
        return
                areDocumentHeadersEqual(oldDocument) &&
                Objects.equal(this.getStoreFrom(), doc.getStoreFrom()) &&
                Objects.equal(this.getAccountTo(), doc.getAccountTo()) &&
                Objects.equal(this.getCounteragentTo(), doc.getCounteragentTo()) &&
                Objects.equal(getSessionId(), doc.getSessionId()) &&
                isCorrected() == doc.isCorrected();
    }

    /**
     * Проверяет строки документа на эквивалентность для частичного переобрабатывания.
     *
     * Строка эквивалентна старой строке, если у нее совпадают:
     * - продукт
     * - количество
     * - исправленная версия ТК (если списание является исправленным)
     *
     * @param item новая строка
     * @param oldItem старая строка
     * @return true, если строки эквивалентны
     */
    @Override
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // Amounts are compared with DecimalUtils, not BigDecimal.equals, so that differences in
        // scale alone (for example 1.0 and 1.00) do not count as a change; the corrected chart is
        // compared only for corrected documents.
        return Objects.equal(item.getProduct(), oldItem.getProduct()) && 
                DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount()) &&
                (!isCorrected() || AssemblyWriteoffDocumentUtil.areCorrectedAssemblyChartsEqual(item, oldItem)
                );
    }

    /**
     * Частичная обработка строк документа
     */
    @Override
    public void doProcessPartially(Collection<T> itemsToProcess) {
        // Both checks run before any row is processed, so a document with no store or account
        // fails without writing part of the rows.
        if (store==null) {
            throw RestoException.format("Cannot process writeoff document: no store was specified");
        }

        if (accountTo==null) {
            throw RestoException.format("Cannot process writeoff document: no accountTo was specified");
        }

        for (T item : itemsToProcess) {
            AssemblyWriteoffDocumentUtil.processWriteoffItem(this, item);
        }
    }

    @Override
    protected void doUndoProcess() {
        // Accounting transactions are removed before the writeoff events, matching the order used
        // when partially undoing rows.
        removeDocumentAccountingTransactions();
        removeDocumentWriteoffEvents();
    }

    @Override
    public void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        removeItemsAccountingTransactions(itemsToUnprocess);
        removeItemsWriteoffs(itemsToUnprocess);
    }

    /**
     * Добавляет в документ строку для данного товара и размера тары
     * @param product товар
     * @param productSize размер тары
     * @param amountFactor фактор продаваемого количества от используемого
     * @param amount количество в упаковках
     * @return строка с заданным товаром
     */
    public abstract T addItem(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor, BigDecimal amount);

    /**
     * Добавляет в документ строку для данного товара и 1 упаковки.
     * @param product товар
     * @param amount количество
     * @return строка с заданным товаром
     */
    @VisibleForTesting
    public T addItem(@org.jetbrains.annotations.NotNull Product product, BigDecimal amount) {
        // A factor of ONE and no package size means the amount is taken as is, one unit per
        // package.
        return addItem(product, null, BigDecimal.ONE, amount);
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        AccountingDocumentListRecord aRecord = super.createRecord();
        aRecord.setStoreFrom(getStoreFrom());
        // The target is shown as a receiving store only when the account is itself a store; for
        // employees or expense accounts storeTo stays unset.
        if (getAccountTo().isStore()) {
            aRecord.setStoreTo((Store) getAccountTo());
        }
        return aRecord;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // Only the main store is remapped; accountTo may also be a store but is left unchanged.
        store = storesMapping.getNewStore(store);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        Set<Store> stores = Sets.newHashSet();
        // Returns a new set each call; it is empty when no store is set, as right after the
        // no-argument constructor.
        if(store != null)
            stores.add(store);
        return stores;
    }

    @Override
    public Store getStoreFromForItem(T item) {
        return getStoreFrom();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Document rules are checked first, then the checks for partial processing; both write
        // into the same info.
        AssemblyWriteoffDocumentUtil.validateDocument(this, info);
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);
        // The cast assumes the old version is a writeoff of the same kind; it is passed on even
        // when null.
        AssemblyWriteoffDocumentUtil.fireEventIfCorrected((AssemblyWriteoffDocument<?>)oldDocument, this);
    }

    @Override
    public AbstractProductsWriteoffDocument<T, THeader> duplicate(String newDocumentNumber) {
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(
                (AbstractProductsWriteoffDocument<T, THeader>) super.duplicate(newDocumentNumber));
    }

    @Override
    public boolean isEditable() {
        // A stored null is replaced with true on first read, and that replacement goes through
        // setEditable, which fires the update notifications.
        if(editable==null)
            setEditable(true);
        return editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        updating();
        editable = isEditable;
        update();
    }

    /**
     * Признак того, что документ привязан к операционному дню.
     *
     * @return признак того, что документ привязан к операционному дню.
     * @apiviz.property
     */
    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // True whenever any id is stored, including Guid.EMPTY.
        return operationalDayId != null;
    }
    /**
     * Признак того, что документ редактируемый напрямую
     *
     * @return признак того, что документ редактируемый напрямую
     * @apiviz.property
     */
    @SuppressWarnings("FieldCanBeLocal")
    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;
}
