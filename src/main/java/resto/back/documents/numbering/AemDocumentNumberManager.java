/*
 * Keeps document numbering settings and per-year numbering state for the in-memory entity manager,
 * reading both through two indexed views that the constructor registers with that manager.
 * Settings are looked up by document type and corporated entity, and state by document type,
 * department and year; a state or default settings object is created on a miss and added to its
 * view. After initialize, one shared listener on every document type's class turns document
 * create, update and delete events into the inherited register and unregister calls. dispose
 * removes that listener before the base class is disposed.
 */
package resto.back.documents.numbering;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.Transactional;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер, управляющий именованием документов, использующий АЭМ
 */
@ThreadSafe
public class AemDocumentNumberManager extends DocumentNumberManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AbstractMemoryEntityManager entityManager;

    private final ObjectEventListener<AbstractDocument<?>> documentsEventListener =
            new DocumentsListener();

    /**
     * Settings view keyed by (document type, corporated entity); the filter leaves deleted
     * settings out, so a deleted record is never returned and a fresh default can take its key.
     */
    private final IndexedView<DocumentNumberingSettings, IndexKey, Guid> settingsIndex =
            new DefaultIndexedView<>(
                    "DocumentNumberingSettings_indexDocumentTypeCorporatedEntity",
                    (element) -> new IndexKey(
                            element.getDocumentType(),
                            element.getCorporatedEntity()
                    ),
                    IndexHashingStrategy.EQUALITY,
                    (element) -> !element.isDeleted(),
                    CachedEntity.ID.asFunction(), Ordering.natural(),
                    CachedEntity.ID.asFunction(), Ordering.natural(),
                    true);

    /**
     * State view keyed by (document type, department, year); every state is included, so a null
     * department is a valid key component too.
     */
    private final IndexedView<DocumentNumberingState, YearIndexKey, Guid> stateIndex =
            new DefaultIndexedView<>(
                    "DocumentNumberingState_indexDocumentTypeDepartmentYear",
                    (element) -> new YearIndexKey(
                            element.getDocumentType(),
                            element.getDepartment(),
                            element.getYear()
                    ),
                    IndexHashingStrategy.EQUALITY,
                    Predicates.alwaysTrue(),
                    CachedEntity.ID.asFunction(), Ordering.natural(),
                    CachedEntity.ID.asFunction(), Ordering.natural(),
                    true);

    public AemDocumentNumberManager(AbstractMemoryEntityManager entityManager,
                                    RestoProperties restoProperties) {
        super(restoProperties);

        this.entityManager = entityManager;

        // The views must be registered here, before any call, because getState, clear and both
        // settings lookups read only through them and never query the entity manager directly.
        this.entityManager.addIndexedView(DocumentNumberingSettings.class, settingsIndex);
        this.entityManager.addIndexedView(DocumentNumberingState.class, stateIndex);
    }

    @Override
    protected AbstractMemoryEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    @Transactional
    public void initialize() {
        super.initialize();

        // Every document type gets the same listener instance, so one DocumentsListener handles
        // events for all document classes.
        for (DocumentType documentType : DocumentType.values()) {
            entityManager.addListenerWithRollbacks(documentType.getDocumentClass(),
                    documentsEventListener);
        }
    }

    @Override
    public void dispose() {
        // Removes the listener from exactly the classes initialize added it to, and does so before
        // the base class is disposed.
        for (DocumentType documentType : DocumentType.values()) {
            entityManager.removeListener(documentType.getDocumentClass(),
                    documentsEventListener);
        }

        super.dispose();
    }

    @Override
    @Transactional
    @NotNull
    protected DocumentNumberingState getState(@NotNull DocumentType type,
                                    @Nullable DepartmentEntity departmentEntity, int year) {
        final YearIndexKey key = new YearIndexKey(type, departmentEntity, year);
        // On a miss the state is created, saved and added to the view straight away, so a second
        // call with the same key returns this object instead of creating a duplicate.
        DocumentNumberingState state = stateIndex.getUniqueElement(key);
        if (state == null) {
            state = new DocumentNumberingState(type, departmentEntity, year);
            state.save();
            stateIndex.add(state);
        }

        return state;
    }

    /**
     * Удаление всех состояний и настроек нумерации
     */
    @Override
    void clear() {
        // Keys are copied into a list first, because deleting an element may change the view's key
        // set while it is being iterated.
        for (YearIndexKey indexKey : Lists.newArrayList(stateIndex.getKeySet())) {
            DocumentNumberingState state = stateIndex.getUniqueElement(indexKey);
            // Each key came from the view itself, so a matching element is expected to exist.
            assert state != null;
            state.delete();
        }

        for (IndexKey indexKey : Lists.newArrayList(settingsIndex.getKeySet())) {
            DocumentNumberingSettings settings = settingsIndex.getUniqueElement(indexKey);
            assert settings != null;
            settings.delete();
        }
    }

    /**
     * Возвращает настройки нумерации с алгоритмом наследования: если для
     * <b>заведения</b> нет собственных настроек, используются настройки ближайшего
     * вышестоящего заведения.
     *
     * @param documentType  тип документа, настройки именования которого мы запрашиваем
     * @param settingsScope заведение, для которого мы запрашиваем настройки.
     * @return настройки именования, действующие для данного заведения. Если настройки
     * не задавались, то будут созданы и возвращены настройки по умолчанию.
     */
    @Override
    @NotNull
    public DocumentNumberingSettings getSettingsWithInheritance(
            @NotNull DocumentType documentType,
            @NotNull CorporatedEntity settingsScope) {
        // Если настройки для указанной организации отсутствуют, то настройки ищутся
        // по аналогии для вышестоящей. Если настройки так вообще и не удалось найти,
        // то берутся (или создаются по умолчанию) настройки корневой организации.
        CorporatedEntity corporatedEntity;
        // The loop checks each entity that still has a parent and stops at the root without
        // checking it. For a department D under a root C, only D is checked here and C goes to
        // getOrCreateSettings; if settingsScope is itself the root, the loop body never runs.
        for (corporatedEntity = settingsScope; corporatedEntity.getParent() != null;
                corporatedEntity = corporatedEntity.getParent()) {
            final IndexKey key = new IndexKey(documentType, corporatedEntity);
            DocumentNumberingSettings numberingSettings = settingsIndex.getUniqueElement(key);
            if (numberingSettings != null) {
                return numberingSettings;
            }
        }

        // Получаем настройки корневой организации, при отсутствии создаём по умолчанию
        return getOrCreateSettings(documentType, corporatedEntity);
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
        // Exact-match lookup only, with no walk up the hierarchy; a miss falls through to
        // createDefaultSettings for this very entity.
        IndexKey key = new IndexKey(documentType, corporatedEntity);
        DocumentNumberingSettings settings = settingsIndex.getUniqueElement(key);
        return (settings != null) ? settings
                : createDefaultSettings(documentType, corporatedEntity);
    }


    @Override
    @NotNull
    protected DocumentNumberingSettings createDefaultSettings(DocumentType type, CorporatedEntity corporatedEntity) {
        DocumentNumberingSettings defaultSettings = super.createDefaultSettings(type, corporatedEntity);
        // Adding the new default to the view makes the next lookup with the same key find it
        // instead of building another default.
        settingsIndex.add(defaultSettings);
        return defaultSettings;
    }

    /**
     * An update becomes unregister in onUpdating and then register in onUpdated, so the number
     * held before the change is released and the new one is taken. The boolean passed to register
     * tells a creation (true) from an update (false).
     */
    private class DocumentsListener implements ObjectEventListener<AbstractDocument<?>> {

        @Override
        public void onCreated(AbstractDocument<?> document) {
            register(document, true);
        }

        @Override
        public void onUpdating(AbstractDocument<?> document) {
            unregister(document);
        }

        @Override
        public void onUpdated(AbstractDocument<?> document) {
            register(document, false);
        }

        @Override
        public void onDeleted(AbstractDocument<?> document) {
            unregister(document);
        }
    }
}
