package resto.back.documents.numbering;

import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.TransactionLocal;
import resto.db.Transactional;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер, управляющий именованием документов, использующий СУБД
 */
@ThreadSafe
public class DbDocumentNumberManager extends DocumentNumberManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final DocumentsListener documentsEventListener =
            new DocumentsListener();

    private final DbEntityManager entityManager;

    /**
     * Records, per transaction, the numbers registered and unregistered. If the transaction does
     * not commit, afterCompletion can undo them.
     */
    private final TransactionLocal<NumberChanges> txLocalRegisterChanges;

    public DbDocumentNumberManager(DbEntityManager dbEntityManager, RestoProperties restoProperties) {
        super(restoProperties);

        this.entityManager = dbEntityManager;
        this.txLocalRegisterChanges = entityManager.newTransactionLocal("DbDocumentNumberManager.txLocalRegisterChanges");
    }

    @Override
    protected DbEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    @Transactional
    public void initialize() {
        super.initialize();

        // The same listener watches document events and transaction completion. Its
        // afterCompletion reverses in-memory registrations when a transaction does not commit.
        entityManager.addTxProgressListener(documentsEventListener);
        entityManager.addListener(AbstractDocument.class, documentsEventListener);
    }

    @Override
    public void dispose() {
        entityManager.removeListener(AbstractDocument.class, documentsEventListener);
        entityManager.removeTxProgressListener(documentsEventListener);

        super.dispose();
    }

    private boolean wasChangesInTx() {
        // True only if some document event in this transaction created the change record.
        return txLocalRegisterChanges.get() != null;
    }

    private NumberChanges getTxLocalRegisterChanges() {
        NumberChanges txRegisterChanges = txLocalRegisterChanges.get();
        if (txRegisterChanges == null) {
            txRegisterChanges = new NumberChanges();
            txLocalRegisterChanges.set(txRegisterChanges);
        }
        return txRegisterChanges;
    }

    @Override
    @Transactional
    @NotNull
    protected DocumentNumberingState getState(@NotNull DocumentType type,
                                    @Nullable DepartmentEntity departmentEntity, int year) {
        // Matches on type and department only. A null department is matched with an IS NULL check,
        // not an equality check.
        DocumentNumberingState state = TypedCriteria.forClass(DocumentNumberingState.class)
                .add(DocumentNumberingState.DOCUMENT_TYPE.isEqualTo(type))
                .add(departmentEntity != null ?
                            DocumentNumberingState.DEPARTMENT.isEqualTo(departmentEntity) :
                            DocumentNumberingState.DEPARTMENT.isNull())
                .uniqueResult();
        if (state == null) {
            state = new DocumentNumberingState(type, departmentEntity);
            state.save();
        }

        return state;
    }

    /**
     * Удаление всех состояний и настроек нумерации
     */
    @Override
    void clear() {
        // The result is copied before deleting so that deletion does not disturb the list being
        // iterated.
        Collection<DocumentNumberingState> states = Lists.newArrayList(
                TypedCriteria.forClass(DocumentNumberingState.class).list());
        for (DocumentNumberingState state : states) {
            state.delete();
        }

        Collection<DocumentNumberingSettings> settings = Lists.newArrayList(
                entityManager.getAll(DocumentNumberingSettings.class));
        for (DocumentNumberingSettings numberingSettings : settings) {
            entityManager.delete(numberingSettings);
        }
    }

    /**
     * Возвращает настройки нумерации с алгоритмом наследования: если для
     * <b>заведения</b> нет собственных настроек, используются настройки ближайшего
     * вышестоящего заведения.
     *
     * @param documentType  тип документа, настройки именования которого мы запрашиваем
     * @param corporatedEntity заведение, для которого мы запрашиваем настройки.
     * @return настройки именования, действующие для данного заведения. Если настройки
     * не задавались, то будут созданы и возвращены настройки по умолчанию.
     */
    @Override
    @NotNull
    public DocumentNumberingSettings getSettingsWithInheritance(
            @NotNull DocumentType documentType,
            @NotNull CorporatedEntity corporatedEntity) {
        // Если настройки для указанной организации отсутствуют, то настройки ищутся
        // по аналогии для вышестоящей. Если настройки так вообще и не удалось найти,
        // то создается настройка по умолчанию для корпорации.

        // Получаем все привязанные к типу документа настройки и сразу индексируем их по id организации.
        Map<Guid, DocumentNumberingSettings> corporatedEntityIdIndex =
                indexSettingsByCorporatedEntityId(documentType);

        // теперь ищем наиболее близкие по иерархии настройки для данной организации
        DocumentNumberingSettings result = null;
        // Unlike the in-memory variant, this walk includes the root entity itself, because the
        // loop ends only when the parent is null.
        for (CorporatedEntity currentCorporatedEntity = corporatedEntity;
                currentCorporatedEntity != null;
                currentCorporatedEntity = currentCorporatedEntity.getParent()) {
            if (corporatedEntityIdIndex.containsKey(currentCorporatedEntity.getId())) {
                result = corporatedEntityIdIndex.get(currentCorporatedEntity.getId());
                break;
            }
        }

        // Возвращаем найденное, а если такое не нашлось, то создаем настройки
        // по умолчанию для корпорации.
        return (result != null) ? result :
                createDefaultSettings(documentType, CorporationService.getCorporation());
    }

    /**
     * Возвращает настройки нумерации для заданной корпорации. Если для такой связки
     * "тип документа"-"корпорация" нет настроек нумерации, будет возвращена настройка
     * по умолчанию.
     *
     * @param documentType     тип документа, настройки именования которого нам нужны
     * @param corporatedEntity корпорация-владелец настроек
     * @return настройки нумерации для заданной корпорации.
     */
    @Override
    @NotNull
    public DocumentNumberingSettings getOrCreateSettings(
            @NotNull DocumentType documentType,
            @NotNull CorporatedEntity corporatedEntity) {
        // Ищем среди всех неудаленных настроек подходящие по типу документа и организации
        Guid corporatedEntityId = corporatedEntity.getId();
        // A linear scan over all non-deleted settings. The cost grows with the total number of
        // settings.
        for (DocumentNumberingSettings settings :
                entityManager.getAllNotDeletedCopy(DocumentNumberingSettings.class)) {
            if (settings.getDocumentType() == documentType &&
                    settings.getCorporatedEntity().getId().equals(corporatedEntityId)) {
                return settings;
            }
        }

        // Если настройки не нашлись, то возвращаем настройки по умолчанию
        return createDefaultSettings(documentType, corporatedEntity);
    }

    /**
     * Возвращает список всех <b>неудаленных</b> настроек именования указанного типа
     * документа. Индексирует их по идентификатору корпорации, которая является их владельцем.
     *
     * @param documentType тип документа
     * @return MAP <id организации> --> <настройка именования>
     */
    private Map<Guid, DocumentNumberingSettings> indexSettingsByCorporatedEntityId(
            DocumentType documentType) {
        Collection<DocumentNumberingSettings> settings = Collections2.filter(
                entityManager.getAllNotDeletedCopy(DocumentNumberingSettings.class),
                (element) -> element.getDocumentType() == documentType);
        // uniqueIndex throws if two non-deleted settings of one type share an owner. So at most
        // one setting per type and owner is assumed.
        return Maps.uniqueIndex(settings, (element) -> element.getCorporatedEntity().getId());
    }

    /**
     * Изменения в нумерации документов в рамках одной транзакции.
     */
    @NotThreadSafe
    private static class NumberChanges {

        private final EnumMap<DocumentType, Multiset<String>> added = new EnumMap<>(DocumentType.class);
        private final EnumMap<DocumentType, Multiset<String>> removed = new EnumMap<>(DocumentType.class);

        /**
         * Adding a number that was removed earlier in the same transaction cancels the removal, so
         * only the net change is kept. For example, remove "5" then add "5" leaves both sets
         * empty.
         */
        void add(DocumentType type, String number) {
            Multiset<String> removed = getRemoved(type);
            if (removed.contains(number)) {
                removed.remove(number);
            } else {
                Multiset<String> added = getAdded(type);
                added.add(number);
            }
        }

        /**
         * The reverse of add: removing a number added in the same transaction cancels the
         * addition.
         */
        void remove(DocumentType type, String number) {
            Multiset<String> added = getAdded(type);
            if (added.contains(number)) {
                added.remove(number);
            } else {
                Multiset<String> removed = getRemoved(type);
                removed.add(number);
            }
        }

        Multiset<String> getAdded(DocumentType type) {
            return getMultiset(added, type);
        }

        Multiset<String> getRemoved(DocumentType type) {
            return getMultiset(removed, type);
        }

        /**
         * Creates the multiset for a type on first use, so callers never get null.
         */
        private static Multiset<String> getMultiset(EnumMap<DocumentType, Multiset<String>> map,
                                                    DocumentType type) {
            Multiset<String> result = map.get(type);
            if (result == null) {
                result = HashMultiset.create();
                map.put(type, result);
            }
            return result;
        }
    }

    private class DocumentsListener implements ObjectEventListener<AbstractDocument>,
            Synchronization {

        @Override
        public void onCreated(AbstractDocument entity) {
            if (entity != null) {
                register(entity, true);
                // The number is recorded after registering, so a rollback can unregister it again.
                getTxLocalRegisterChanges().add(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void onUpdating(AbstractDocument entity) {
            // An update is handled as deleting the old number. onUpdated then adds the new one,
            // and NumberChanges nets the two out if the number did not change.
            onDeleted(entity);
        }

        @Override
        public void onUpdated(AbstractDocument entity) {
            if (entity != null) {
                register(entity, false);
                getTxLocalRegisterChanges().add(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void onDeleted(AbstractDocument entity) {
            if (entity != null) {
                unregister(entity);
                getTxLocalRegisterChanges().remove(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void beforeCompletion() {
        }

        @Override
        public void afterCompletion(int status) {
            // Если транзакция не была зафиксирована, то в нумерации
            // документов надо сделать обратное действие.
            if (status != Status.STATUS_COMMITTED && wasChangesInTx()) {
                // The record is known to exist here because wasChangesInTx() was checked.
                NumberChanges changes = getTxLocalRegisterChanges();

                for (Map.Entry<DocumentType, Multiset<String>> entry : changes.added.entrySet()) {
                    DocumentType type = entry.getKey();
                    Multiset<String> numbers = entry.getValue();
                    for (String number : numbers) {
                        unregister(type, DateUtils.currentYear(), number, numbers.count(number));
                    }
                }

                for (Map.Entry<DocumentType, Multiset<String>> entry : changes.removed.entrySet()) {
                    DocumentType type = entry.getKey();
                    Multiset<String> numbers = entry.getValue();
                    for (String number : numbers) {
                        register(type, DateUtils.currentYear(), number, numbers.count(number));
                    }
                }
            }
            // The record is cleared after every completion, committed or not, so the next
            // transaction starts empty.
            txLocalRegisterChanges.remove();
        }
    }

}
