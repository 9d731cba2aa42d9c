/*
 * Provides the shared state and save flow for persisted documents that carry items: number,
 * incoming date, status, comment, conception, creation and modification info, and a flag that
 * blocks saving from the user interface. Subclasses supply the backing item list through
 * getModifiableItems, and every item helper here reads it through getItems. A save with user and
 * date looks up the stored copy through EntityManager, fills created and modified info, then the
 * two-argument saveWithStatus sets the status, runs the processSaveOrUpdate hook, calls
 * mergeSaveOrUpdate and ends with doPostSaveActions, which may throw. Before a save from the user
 * interface, onBeforeUserSave runs its checks in a fixed order and fires one document event chosen
 * from the old and new status.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.ManualOrAutomaticDocument;
import resto.caller.OperationInfo;
import resto.caller.WithOperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.TypesUtil;
import resto.db.Updatable;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.Property;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * Базовый класс для реализации типовых документов; заполнено большинство
 * обязательных к реализации методов.
 * 
 */
@MappedSuperclass
@AccessType("field")
@TableIndexes({
        // Rows are clustered by incoming date, then by document number, the same two columns
        // exposed below as DATE_INCOMING and DOCUMENT_NUMBER for HQL queries.
        @TableIndex(columnNames = { "dateIncoming", "documentNumber" }, clustered = true)
})
@Sparse
@FrontSourceEntity
public abstract class AbstractDocument<T extends DocumentItem> extends CachedEntity implements CachedEntityWithItems,
        Document<T>, WithOperationInfo {

    // Used only by logDocumentSaveAttempt, to dump the document as XML at trace level.
    private static final RestoLogger LOG = RestoLogger.getLogger();
	
    // ========================================================================
    // Параметризация для HQL запросов
    // ========================================================================
    public static final ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");

    // Marked not null for validation, yet the no-argument constructor leaves it null until the
    // entity is filled in.
    @NotNull
    protected @org.jetbrains.annotations.NotNull Date dateIncoming;

    public static final ComparableProperty<String> DOCUMENT_NUMBER = new ComparableProperty<>("documentNumber");
    //Функция получения номера документа
    public static final Function<AbstractDocument<?>, String> FUNCTION_DOCUMENT_NUMBER = Document::getDocumentNumber;
    
    /**
     * Номер документа.
     */
    @NotNull
    protected @org.jetbrains.annotations.NotNull String documentNumber;

    /**
     * Информация о последней модификации документа.
     */
    @Embedded
    @AttributeOverrides({
	    // Both embedded OperationInfo fields have date and user properties, so each is mapped to
	    // its own pair of columns to keep the two from sharing a column.
	    @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
	    @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private @Nullable OperationInfo modifiedInfo;

    /**
     * Информация о создании документа.
     */
    @Embedded
    @AttributeOverrides({
	    @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
	    @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private @Nullable OperationInfo createdInfo;

    // A new instance starts as NEW; getStatus relies on this so a document always has a status.
    protected DocumentStatus status = DocumentStatus.NEW;

    public static final EnumProperty<DocumentStatus> STATUS = new EnumProperty<>("status");

    @DefaultNull
    protected @Nullable String comment;

    public static final Property<String> COMMENT = new Property<>("comment");

    // Stored as a reference through ReferenceEntityType; null means no conception is set.
    @Updatable
    @DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable Conception conception;

    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    
    // Kept as a nullable Boolean; getDisableUserSaving reads null as false, so only an explicit
    // true blocks saving from the user interface.
    @Updatable
	@DefaultNull
	private @Nullable Boolean disableUserSaving;

    // ========================================================================
    // Конструктор
    // ========================================================================
    @ConstructorWithoutArgs
    protected AbstractDocument() {
        // The fields marked not null stay null here, so getters may return null until the entity
        // is populated.
        documentNumber = null;
        dateIncoming = null;
    }

    protected AbstractDocument(@org.jetbrains.annotations.NotNull Guid id, 
            @org.jetbrains.annotations.NotNull String documentNumber, @org.jetbrains.annotations.NotNull Date dateIncoming) {
        super(id);
        this.documentNumber = documentNumber;
        // The given date goes through DateUtils.copyDateNotNull rather than being stored as
        // passed.
        this.dateIncoming = DateUtils.copyDateNotNull(dateIncoming);
    }

    /**
     * Количество позиций документа : {@link DocumentItem}.
     */
    public int getItemsCount() {
        // A null backing list counts as zero items here, whereas getItems hands the list to
        // Collections.unmodifiableList, which does not accept null.
        return getModifiableItems() == null ? 0 : getModifiableItems().size();
    }

    // ========================================================================
    // Общие поля для всех документов
    // ========================================================================
    /**
     * Получение номера документа.
     */
    @Override
    public @org.jetbrains.annotations.NotNull String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Установка номера документа.
     * @param documentNumber номер документа
     */
    @Override
    public void setDocumentNumber(@org.jetbrains.annotations.NotNull String documentNumber) {
        // The field change sits between updating() and update(), the same bracket used by the
        // other tracked setters.
        updating();

        this.documentNumber = documentNumber;

        update();
    }

    /**
     * Получение концепции.
     * @return концепция
     */
    @Override
    public @Nullable Conception getConception() {
        return conception;
    }

    /**
     * Установка концепции.
     * @param conception концепция
     */
    @Override
    public void setConception(@Nullable Conception conception) {
        updating();
        
        this.conception = conception;
        
        update();
    }

    /**
     * Получение подразделения, присвоенного документу.
     * <p>
     * Если документ принадлежит нескольким подразделениям, то метод вернет {@code null}.
     *
     * @return подразделение или {@code null}
     */
    @Nullable
    public DepartmentEntity getSingleDepartment() {
        // Returns the department only when exactly one is assigned: two departments, none, or a
        // null collection all give null.
        @Nullable Collection<DepartmentEntity> departments = getDepartments();
        if ((departments != null) && (departments.size() == 1)) {
            return Iterables.getOnlyElement(departments);
        } else {
            return null;
        }
    }

    // Created info is built from the stored document's creation date and user when an old copy
    // exists, otherwise from this instance's own, each paired with the given date or user through
    // CollectionsUtil.firstNotNull, with the existing value placed first. Modified info reverses
    // the order, putting the given date and user before the current modified values. Both are then
    // written through the tracked setters.
    protected void setModifiedOrCreatedInfo(@Nullable AbstractDocument<?> oldDocument, 
            @Nullable User modifiedUser, @Nullable Date date) {
        final OperationInfo newCreatedInfo;
        if (oldDocument != null) {
            newCreatedInfo = new OperationInfo(CollectionsUtil.firstNotNull(oldDocument.getDateCreated(), date),
                    CollectionsUtil.firstNotNull(oldDocument.getUserCreated(), modifiedUser));
        } else {
            newCreatedInfo = new OperationInfo(CollectionsUtil.firstNotNull(getDateCreated(), date),
                    CollectionsUtil.firstNotNull(getUserCreated(), modifiedUser));
        }
        setCreatedInfo(newCreatedInfo);

        setModifiedInfo(new OperationInfo(CollectionsUtil.firstNotNull(date, getDateModified()),
                CollectionsUtil.firstNotNull(modifiedUser, getUserModified())));
    }
    
    // Goes through the three-argument save, so created and modified info is refreshed and
    // doPostSaveActions runs.
    @Override
    public void markDeleted(User user, Date date) {
	saveWithStatus(DocumentStatus.DELETED, user, date);
    }

    // Always restores NEW, so a document that was PROCESSED before deletion comes back as NEW.
    public void unmarkDeleted(User user, Date date) {
	saveWithStatus(DocumentStatus.NEW, user, date);
    }

    /**
     * Создать и заполнить данными строку списка документов.
     * 
     * @return строка документа
     */
    public AbstractDocumentListRecord createRecord() {
	// Flattens the document into a list row; missing created or modified info gives null fields,
	// and the deleted and processed flags are both derived from the single status.
	AbstractDocumentListRecord record = new AbstractDocumentListRecord();
	record.setDocumentID(this.getId());
	record.setDateModified(modifiedInfo != null ? modifiedInfo.getDate() : null);
	record.setUserModified(modifiedInfo != null ? modifiedInfo.getUser() : null);
	record.setDateCreated(createdInfo != null ? createdInfo.getDate() : null);
	record.setUserCreated(createdInfo != null ? createdInfo.getUser() : null);
	record.setDeleted(getStatus() == DocumentStatus.DELETED);
	record.setNumber(documentNumber);
	record.setProcessed(getStatus() == DocumentStatus.PROCESSED);
	record.setType(getType());
	record.setConception(getConception());
	record.setDate(dateIncoming);
	record.setComment(getComment());

	return record;
    }

    /**
     * Получение даты/времени входящего документа.
     * @return входящего документа
     */
    @Override
    public @org.jetbrains.annotations.NotNull Date getDateIncoming() {
        return dateIncoming;
    }

    /**
     * Получение бизнес-дня документа
     *
     * @return локальная дата бизнес дня
     */
    public @org.jetbrains.annotations.NotNull LocalDate getBizDay() {
        // Joda builds the LocalDate in the default time zone, so the business day depends on the
        // server zone.
        return new LocalDate(dateIncoming);
    }
    
    /**
     * Получение даты/времени входящего документа.
     * @return {@link DateTime} входящего документа
     */
    public @org.jetbrains.annotations.NotNull DateTime getDateTimeIncoming() {
        return new DateTime(dateIncoming);
    }
    
    /**
     * Установка даты/времени входящего документа.
     * @param newDateIncoming
     */
    public void setDateIncoming(@org.jetbrains.annotations.NotNull Date newDateIncoming) {
        // Nothing is marked as updated when the new date equals the current one, which avoids an
        // empty change.
        if (!DateUtils.areEqual(dateIncoming, newDateIncoming)) {
            updating();
            dateIncoming = DateUtils.copyDateNotNull(newDateIncoming);
            update();
        }
    }

    // ========================================================================
    // Общие поля для всех документов, в которых есть позиции
    // ========================================================================
    /**
     * Клонировать документ с указанием нового номера. Для каждой позиции
     * публичное поле <code>num</code> выставляется по счёту начиная с единицы.
     * 
     * @param newDocumentNumber Новый номер документа.
     */
    public AbstractDocument<T> duplicate(String newDocumentNumber) {
        // The copy is a deep XML clone using a by-value strategy for cached entities, so the
        // original document and its items are left untouched.
        AbstractDocument<T> document = XMLConverter.INSTANCE.deepClone(this, 
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), true, false);
        document.setDocumentNumber(newDocumentNumber);

        // Номер позиций нужно расставить правильно
        if (document.getModifiableItems() != null) {
            int itemNumber = 1;
            // Items are sorted and walked in a separate list, so removing rejected items from the
            // document's own list does not disturb the loop. For example, items numbered 3, 1, 7
            // are visited as 1, 3, 7; if the item numbered 3 is rejected, the result holds two
            // items renumbered 1 and 2.
            final List<T> items = Lists.newArrayList(document.getModifiableItems());
            // сортируем по номеру позиции
            Collections.sort(items, DocumentItem.NUM_COMPARATOR);
            for (T item : items) {
                final boolean isUpdated = document.updateDuplicatedItem(item, itemNumber);
                if (isUpdated) {
                    itemNumber++;
                } else {
                    document.getModifiableItems().remove(item);
                }
            }
        }

        // A copy of a processed or deleted document starts again as NEW.
        document.setStatus(DocumentStatus.NEW);

        return document;
    }

    /**
     * Обновить позицию продублированного документа. Внутри выполняется лишь установка поля num, можно перегрузить и дополнительно почистить ненужные поля.
     * @param item позиция документа
     * @param itemNumber новый номер позиции
     * @return позиция документа обновлена
     */
    protected boolean updateDuplicatedItem(T item, int itemNumber) {
        // The default accepts every item; an override returning false makes duplicate drop that
        // item from the copy.
        item.setNum(itemNumber);
        return true;
    }

    /**
     * Получение позиций документа.
     * @return позиции документа
     */
    @Override
    public @org.jetbrains.annotations.NotNull List<T> getItems() {
        // Read-only view; changes go through clearItems, removeItem or the subclass list.
        return Collections.unmodifiableList(getModifiableItems());
    }

    /**
     * Get underlying list with items to enable modification.
     *
     * @return real modifiable list of document's items
     */
    protected abstract List<T> getModifiableItems();

    public void clearItems() {
        getModifiableItems().clear();
    }

    @Override
    public void removeItem(T item) {
        getModifiableItems().remove(item);
    }

    /**
     * Получение статуса документа. Документ всегда имеет статус.
     * 
     * @return Статус документа
     */
    @Override
    public DocumentStatus getStatus() {
        // Reflects the in-memory value, which may differ from the stored one until the document is
        // saved.
        return status;
    }

    /**
     * Установка статуса документа.
     * 
     * @param status Новый статус документа.
     */
    @Override
    public void setStatus(DocumentStatus status) {
        // Unlike the other setters, this one does not call updating() or update(); saveWithStatus
        // calls updating() itself before setting the status.
        this.status = status;
    }

    /**
     * Сохранить документ в базу с указанием данных о создании/изменении

     * @param newStatus новый статус документа
     * @param user пользователь, создающий документ
     * @param date дата создания документа
     */
    public void saveWithStatus(DocumentStatus newStatus, @Nullable User user, @Nullable Date date) {
        // The stored copy is fetched by data class and id; it is null for a document not yet
        // saved, in which case created info falls back to this instance's own values.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        AbstractDocument<?> oldDocument = entityManager.get(TypesUtil.getDataClass(this), getId());
        setModifiedOrCreatedInfo(oldDocument, user, date);
        // The stored status is passed on so post-save actions see the persisted status, not the
        // in-memory one.
        saveWithStatus(newStatus, oldDocument != null ? oldDocument.getStatus() : null);
    }

    /**
     * Сохранить документ в базу с новым статусом
     *
     *
     * @param newStatus новый статус документа
     * @param oldDocumentStatus кэшированный старый статус документа
     */
    public void saveWithStatus(DocumentStatus newStatus, @Nullable DocumentStatus oldDocumentStatus) {
        // Steps run in this order: mark as updating, remember the in-memory status, apply the new
        // status, run the pre-save hook, persist, then post-save actions. The status handed to
        // doPostSaveActions prefers the cached stored one. For example, a stored NEW with
        // in-memory PROCESSED passes NEW. Only when no stored status is given does it fall back to
        // the in-memory status from before the change.
        updating();
        DocumentStatus oldStatus = getStatus();
        setStatus(newStatus);
        processSaveOrUpdate();
        mergeSaveOrUpdate();
        doPostSaveActions(oldDocumentStatus != null ? oldDocumentStatus : oldStatus);
    }

    /**
     * Сохранить документ в базу с новым статусом
     *
     * @param newStatus новый статус документа
     */
    @Override
    public void saveWithStatus(DocumentStatus newStatus) {
        // This variant leaves created and modified info unchanged and only looks up the stored
        // status.
        Class<AbstractDocument<T>> dataClass = TypesUtil.getDataClass(this);
        AbstractDocument<?> oldDocument = RestoServiceLocator.get(EntityManager.class).get(dataClass, getId());
        saveWithStatus(newStatus, oldDocument != null ? oldDocument.getStatus() : null);
    }

    /**
     * Внутренний метод для дополнительной обработки документа перед
     * сохранением, по умолчанию не делает ничего.
     */
    protected void processSaveOrUpdate() {
    }
    
    /**
     * Валидация документа при его сохранении из интерфейса пользователя.
     * Если документ не проходит валидацию, то его сохранение будет запрещено.
     * 
     * @param newStatus Новый статус документа.
     */
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // Item validation runs only when the document is being processed; saving with any other
        // status, or null, skips it.
        if (newStatus == DocumentStatus.PROCESSED) {
            ValidationInfo validationInfo = validateItemsBeforeProcessing();
            ValidationInfoUtils.assertNoErrors(validationInfo);
        }
    }
    
    /**
     * Вызов всех методов, которые должны сработать при сохранении документа
     * из интерфейса пользователя.
     * 
     * @param oldDocument Старая версия документа.
     * @param newStatus Новый статус документа.
     */
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDocument, 
	    @Nullable DocumentStatus newStatus) {
        // Each check throws on failure, so the trace log and the event are reached only after
        // validation, the automatic-document check and the saving flag all pass.
        validateOnUserSave(newStatus);
        checkAutomaticDocument(oldDocument);
	checkDisableUserSaving();

	logDocumentSaveAttempt();
        fireDocumentStatusChanged(oldDocument, newStatus);
    }

	/**
	 * Проверка возможности сохранения документа из интерфейса пользователя.
	 */
	protected void checkDisableUserSaving() {
		// Throws a displayable error naming the document number when user saving has been
		// explicitly disabled.
		if (getDisableUserSaving()) {
			throw DisplayableException.error(RestoServerErrors.DocumentUserSavingIsDisabled, getDocumentNumber());
		}
	}

    /**
     * Проверка события изменения документа и дёрганье соответствующего
     * события.
     *
     * @param oldDocument Старая версия документа
     * @param newStatus Новый статус документа.
     */
    public void fireDocumentStatusChanged(@Nullable AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        // Exactly one event fires, and the branches are tried in order. No stored copy gives
        // created. Leaving DELETED gives undeleted, entering DELETED gives deleted, NEW to
        // PROCESSED gives processed and PROCESSED to NEW gives unprocessed. Anything else, such as
        // PROCESSED to PROCESSED, counts as modified.
        DocumentStatus oldStatus = oldDocument != null ? oldDocument.getStatus() : null;

        if (oldStatus == null) {
            DocumentEvents.fireDocumentCreated(this);
        } else if (oldStatus == DocumentStatus.DELETED && newStatus != DocumentStatus.DELETED) {
            DocumentEvents.fireDocumentUndeleted(this);
        } else if (oldStatus != DocumentStatus.DELETED && newStatus == DocumentStatus.DELETED) {
            DocumentEvents.fireDocumentDeleted(this);
        } else if (oldStatus == DocumentStatus.NEW && newStatus == DocumentStatus.PROCESSED) {
            DocumentEvents.fireDocumentProcessed(this);
        } else if (oldStatus == DocumentStatus.PROCESSED && newStatus == DocumentStatus.NEW) {
            DocumentEvents.fireDocumentUnprocessed(this);
        } else {
            DocumentEvents.fireDocumentModified(this);
        }
    }

    /**
     * Проверка возможности сохранения автоматических документов из интерфейса пользователя.
     *
     * @param oldDocument старый документ
     */
    protected void checkAutomaticDocument(@Nullable AbstractDocument<?> oldDocument) {
        // The check applies only when both the stored and the new version are
        // ManualOrAutomaticDocument; a first save with no stored copy is never rejected here.
        if (oldDocument instanceof ManualOrAutomaticDocument && this instanceof ManualOrAutomaticDocument) {
            ManualOrAutomaticDocument<?> oldMad = (ManualOrAutomaticDocument<?>) oldDocument;
            ManualOrAutomaticDocument<?> newMad = (ManualOrAutomaticDocument<?>) this;
            // Saving is refused if either version is automatic and not editable, so a document
            // cannot be switched out of that state from the user interface. The error names the
            // stored document's number.
            if ((oldMad.isAutomatic() && !oldMad.isEditable()) || (newMad.isAutomatic() && !newMad.isEditable())) {
                throw DisplayableException.error(RestoServerErrors.AutomaticDocumentIsNotEditable, oldMad.getDocumentNumber());
            }
        }
    }

    /**
     * Дополнительно логируем попытку сохранения документа.
     */
    protected void logDocumentSaveAttempt() {
        // Building the XML is skipped unless trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(XMLConverter.INSTANCE.getXml(this));
        }
    }

    /**
     * @return true, если документ нельзя проводить
     */
    public boolean vetoProcessing() {
        // True when item validation reports any error.
        ValidationInfo result = validateItemsBeforeProcessing();

        return result.isError();
    }

    /**
     * Валидация позиций документа перед проведением.
     */
    protected @org.jetbrains.annotations.NotNull ValidationInfo validateItemsBeforeProcessing() {
        // Each item adds its findings to one shared result, so errors from all items are collected
        // rather than stopping at the first.
        SimpleValidationInfo result = new SimpleValidationInfo();

        for (T item : getItems()) {
            item.validateBeforeProcessing(result);
        }

        return result;
    }

    // Позиции документа с указанными id
    protected List<T> getItems(Set<Guid> ids) {
        // Keeps the document's item order; ids with no matching item are simply absent from the
        // result.
        List<T> items = Lists.newArrayListWithExpectedSize(getItems().size());
        for (T item : getItems()) {
            if (ids.contains(item.getId())) {
                items.add(item);
            }
        }
        return items;
    }

    public Set<Guid> getItemIds() {
        return getItemIds(getItems());
    }

    public static <T extends DocumentItem> Set<Guid> getItemIds(Collection<T> items) {
        // Items sharing an id collapse into one entry of the set.
        return Sets.newHashSet(Collections2.transform(items, DocumentItem::getId));
    }

    /**
     * Получить мапу id позиции -> позиция документа
     * @return мапа
     */
    public Map<Guid, T> getIdToItemMap() {
        // If two items share an id, the later one in item order replaces the earlier.
        Map<Guid, T> map = Maps.newHashMap();
        for (T item : getItems()) {
            map.put(item.getId(), item);
        }
        return map;
    }

    /**
     * Получение комментария к документу.
     * @return комментарий
     */
    public @Nullable String getComment() {
        return comment;
    }

    /**
     * Установка комментария к документу.
     * @param comment комментарий
     */
    public void setComment(@Nullable String comment) {
        updating();

        this.comment = comment;

        update();
    }

    /**
     * Проверка попадания бизнес-дня документа в период контроля 
     * или бизнес-дни учета подразделений.
     *
     * @return true - дата входит в период и не входит ни в какие закрытые дни,
     *         false - дата не входит в период или входит в какой-либо закрытый день
     */
    public boolean isInOpenPeriod() {
        // проверка текущего периода
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // A date outside the current control period is closed at once, and the department check is
        // skipped.
        boolean isInClosedPeriod = !entityManager.isInPeriod(getDateIncoming());

        // проверка дней учета
        if (!isInClosedPeriod) {
            Collection<DepartmentEntity> departments = getDepartments();
            // With no departments assigned, every non-deleted department is checked instead. An
            // empty collection leaves the result decided by the period check alone.
            if (departments == null) {
                departments = entityManager.getAllNotDeletedCopy(DepartmentEntity.class);
            }
            if (!departments.isEmpty()) {
                // Null entries are skipped; a single department with the date in a closed day
                // makes the whole document closed.
                isInClosedPeriod = Iterables.any(departments, dep -> dep != null && dep.isDateInClosedPeriod(getDateIncoming()));
            }
        }

        return !isInClosedPeriod;
    }

    // Runs after mergeSaveOrUpdate, so the document's accounting transactions are read as saved.
    // The base version does not use oldStatus.
    protected void doPostSaveActions(DocumentStatus oldStatus) {
        Collection<String> messageForbiddenTransaction = new ArrayList<>();
        // The check is active only when the RestoProperties flag is on; otherwise no exception is
        // ever thrown here.
        if (RestoServiceLocator.get(RestoProperties.class).isForbidSameToAndFromAccountProductTransaction()) {
            Collection<AccountingTransaction> accountingTransactions
                    = RestoServiceLocator.get(TransactionsDao.class).getByDocument(this);
            // Only transformation, transfer, production and disassembly transactions are checked,
            // and a transaction is kept when both its accounts and its products are equal.
            List<AccountingTransaction> transactions = accountingTransactions.stream()
                    .filter(p -> p.getType() == TransactionType.TRANSFORMATION || p.getType() == TransactionType.TRANSFER
                            || p.getType() == TransactionType.PRODUCTION || p.getType() == TransactionType.DISASSEMBLE)
                    .filter(p -> Objects.equals(p.getAccountFrom(), p.getAccountTo()) && Objects.equals(p.getProductFrom(), p
                            .getProductTo())).collect(Collectors.toList());
            messageForbiddenTransaction.addAll(transactions.stream()
                    .map(transaction -> LocalizationUtil.getMessage(
                            RestoServerResources.FORBID_SAME_TO_AND_FROM_ACCOUNT_PRODUCT_TRANSACTION_ITEM,
                                    transaction.getProductFrom().getName(),
                            transaction.getAccountFrom().getName()))
                    .collect(Collectors.toList()));
        }
        if (!messageForbiddenTransaction.isEmpty()) {
            // One exception reports every offending transaction: a localized header line, then one
            // localized line per transaction naming its product and account.
            throw new DisplayableException(
                    LocalizationUtil.getMessage(RestoServerResources.FORBID_SAME_TO_AND_FROM_ACCOUNT_PRODUCT_TRANSACTION_HEADER) + "\n"
                            + Joiner.on("\n").join(messageForbiddenTransaction) + "\n",
                    RestoException.format("Accounting transaction to themselves are forbidden. To allow this operation, "
                            + "set the property db-forbid-same-to-and-from-account-product-transaction to false. "
                            + "Document: %s ", this));
        }
    }

    @Override
    public @Nullable OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    @Override
    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        // Changes go through the updating() and update() bracket, which setModifiedOrCreatedInfo
        // relies on by calling this setter.
        updating();
        
        this.modifiedInfo = modifiedInfo;
        
        update();
    }

    @Override
    public @Nullable OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Override
    public void setCreatedInfo(@Nullable OperationInfo createdInfo) {
        updating();
        
        this.createdInfo = createdInfo;
        
        update();
    }

    @Override
    @Nullable
    public Date getDateCreated() {
	return createdInfo != null ? createdInfo.getDate() : null;
    }

    @Override
    public void setDateCreated(Date currentDate) {
        // Only the date is replaced; the existing creator is kept, or left null when there was no
        // created info.
        OperationInfo created;
        if (createdInfo == null) {
            created = new OperationInfo(currentDate, null);
        } else {
            // проставляем только дату, юзера не меняем
            created = new OperationInfo(currentDate, createdInfo.getUser());
        }
        
        setCreatedInfo(created);
    }
    
    @Override
    public void setDateModified(Date currentDate) {
        // Keeps the user who last modified the document and replaces only the date.
        OperationInfo modified;
        if (modifiedInfo == null) {
            modified = new OperationInfo(currentDate, null);
        } else {
            modified = new OperationInfo(currentDate, modifiedInfo.getUser());
        }
        
        setModifiedInfo(modified);
    }
    
    @Nullable
    public User getUserModified() {
	return modifiedInfo != null ? modifiedInfo.getUser() : null;
    }

    @Nullable
    public Date getDateModified() {
	return modifiedInfo != null ? modifiedInfo.getDate() : null;
    }

    @Nullable
    public User getUserCreated() {
	return createdInfo != null ? createdInfo.getUser() : null;
    }

	public boolean getDisableUserSaving() {
		// Null and false both read as false.
		return Boolean.TRUE.equals(disableUserSaving);
	}

	public void setDisableUserSaving(boolean disableUserSaving) {
		// Unlike the other setters, this assignment is not bracketed by updating() and update().
		this.disableUserSaving = disableUserSaving;
	}

    @Override
    protected String toStringOverride() {
        Collection<String> parts = new ArrayList<>();
        if (this instanceof ManualOrAutomaticDocument) {
            ManualOrAutomaticDocument<?> mad = ((ManualOrAutomaticDocument<?>) this);
            // Codes the origin: AC for automatic and editable, AO for automatic and not editable,
            // R for any non-automatic document.
            parts.add(mad.isAutomatic() ? mad.isEditable() ? "AC" : "AO" : "R");
        }

        if (this instanceof PartiallyProcessableDocument) {
            Guid sessionId = ((PartiallyProcessableDocument) this).getSessionId();
            parts.add("sessionId " + (sessionId == null ? "null" : sessionId.format()));
        }

        if (this instanceof EdiOrderDocument) {
            EdiOrderStatus ediOrderStatus = ((EdiOrderDocument) this).getEdiStatus();
            String isEdiDocument = ((EdiOrderDocument) this).isEdiDocument() ? "true" : "false";
            parts.add("ediOrderStatus " + ediOrderStatus);
            parts.add("isEdiDocument " + isEdiDocument);
        }

        // Each date fills both %tF and %<tT, the second reusing the same argument to print the
        // time after the date; a null creation date prints as null in both places. The extra parts
        // are joined with commas, for example: AO, sessionId null.
        return String.format(
                "%s (%s %s %s, incoming %tF %<tT, created %tF %<tT, %s)",
                defaultToString(this), getType(), getDocumentNumber(),
                getStatus(), getDateIncoming(), getDateCreated(),
                Joiner.on(", ").join(parts));
    }
   
}
