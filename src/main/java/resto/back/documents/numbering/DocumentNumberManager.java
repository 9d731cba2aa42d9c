/*
 * Tracks which document numbers are in use and produces new numbers through per-type numbering
 * states and settings that subclasses store. initialize loads the numbers of non-deleted documents
 * for the current and previous year into in-memory multisets, one per document type and year. It
 * then creates numbering settings for every type. register and unregister change the usage counts
 * that isUsed and getUsageCount read. The generate methods delegate to a DocumentNumberingState
 * picked by type, department and year through the abstract getState.
 */
package resto.back.documents.numbering;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.db.dbsetup.DbSetup;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер нумерации документов
 */
@ThreadSafe
public abstract class DocumentNumberManager implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Read only in initialize, for the replication flag that decides whether global settings are
     * created.
     */
    protected final RestoProperties restoProperties;

    /**
     * Использованные номера документов с количеством использований, по типу документа и году.
     */
    private final Map<YearIndexKey, Multiset<String>> usedNumbers = Collections.synchronizedMap(Maps.<YearIndexKey, Multiset<String>>newHashMap());

    @Override
    @Transactional
    public void initialize() {
        // The load runs in a read-only Hibernate session. For a current year N, each type loads
        // both N and N-1, so numbers dated in the previous year can still be checked after the
        // year changes.
        HibernateSession.execReadonly(() -> {
            int currentYear = DateUtils.currentYear();
            for (DocumentType documentType : DocumentType.values()) {
                try {
                    // Регистрация документов текущего года
                    getUsedNumbers(documentType, currentYear).addAll(loadDocumentsNumbers(documentType, currentYear));

                    // Регистрация документов прошлого года
                    getUsedNumbers(documentType, currentYear - 1).addAll(loadDocumentsNumbers(documentType, currentYear - 1));
                } catch (RuntimeException e) {
                    // A failure for any one type aborts the whole initialization, and the message
                    // names that type.
                    throw RestoException.wrap(e).format("Cannot load document numbers of type: %s", documentType);
                }
            }
        });

        // Settings are skipped only in a non-chain edition with temporary replication enabled.
        // Every other combination creates them.
        if (EditionManager.getInstance().current().isChain() || !restoProperties.isTemporaryEnableReplication()) {
            createGlobalSettings();
        }
    }

    protected abstract EntityManager getEntityManager();

    protected DocumentNumberManager(RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    // Создает настройки нумерации для всех типов документов.
    private void createGlobalSettings() {
        for (DocumentType documentType : DocumentType.values()) {
            // метод getSettings создает настройки с учетом наследования
            getSettings(documentType);
        }
    }

    @Override
    public void dispose() {
        // After clearing, every count reads zero. getUsedNumbers recreates empty multisets on
        // demand until initialize runs again.
        usedNumbers.clear();
    }

    private static Collection<String> loadDocumentsNumbers(DocumentType documentType, int year) {
        // A type that supplies its own loader uses it. Otherwise the generic loader queries the
        // document class directly.
        DocumentNumbersLoader numbersLoader = documentType.getNumbersLoader();
        if (numbersLoader == null) {
            numbersLoader = new StandardNumbersLoader(documentType);
        }

        // The bounds are local midnight on January 1 of the year and of the following year. This
        // makes each load cover exactly one calendar year.
        Date dateFrom = new LocalDate(year, 1, 1).toDateTimeAtStartOfDay().toDate();
        Date dateTo = new LocalDate(year + 1, 1, 1).toDateTimeAtStartOfDay().toDate();

        return numbersLoader.loadDocumentNumbers(dateFrom, dateTo);
    }


    /**
     * Returns local midnight on January 1 of the current year.
     */
    static DateTime getStartOfYear(){
        return new LocalDate().withMonthOfYear(1).withDayOfMonth(1).toDateTimeAtStartOfDay();
    }


    /**
     * Регистрирует номер документа-заглушки и возвращает количество использований этого номера
     */
    public int registerStubDocument(@NotNull StubDocument stubDocument) {
        // Passes true so the auto-increment counter is updated from the stub's number before the
        // number is counted.
        return register(stubDocument, true);
    }

    /**
     * The year comes from the document's incoming date, not from the current date. The return
     * value is the count after adding: a number already registered once returns 2, which lets
     * callers detect duplicates.
     */
    int register(@NotNull AbstractDocument<?> document, boolean updateAutoIncrement) {
        if (updateAutoIncrement) {
            getState(document).updateAutoIncrementValue(document);
        }
        register(document.getType(), documentYear(document), document.getDocumentNumber(), 1);
        return getUsageCount(document);
    }

    /**
     * Регистрация документа.
     *
     * @param documentType тип документа
     * @param year год номера документа
     * @param docNumber номер документа
     */
    protected void register(DocumentType documentType, int year, String docNumber, int count) {
        // Guava's Multiset.add with count 0 changes nothing. A negative count throws
        // IllegalArgumentException.
        getUsedNumbers(documentType, year).add(docNumber, count);
    }

    int unregister(@NotNull AbstractDocument<?> document) {
        // Returns the remaining count, where 0 means no other registered document of that type and
        // year still uses the number.
        unregister(document.getType(), documentYear(document), document.getDocumentNumber(), 1);
        return getUsageCount(document);
    }

    protected void unregister(DocumentType documentType, int year, String number, int count) {
        // Guava removes at most the current count. Unregistering a number that was never
        // registered leaves it at zero without failing.
        getUsedNumbers(documentType, year).remove(number, count);
    }

    public boolean isUsed(@NotNull DocumentType documentType, int year, @NotNull String docNumber) {
        // Only the loaded years and numbers registered since startup are known. For any other
        // year, a number reads as unused.
        return getUsedNumbers(documentType, year).contains(docNumber);
    }

    int getUsageCount(@NotNull AbstractDocument<?> document) {
        Multiset<String> numbers = getUsedNumbers(document.getType(), documentYear(document));
        return numbers.count(document.getDocumentNumber());
    }

    public static int documentYear(@Nullable AbstractDocument<?> document) {
        // A null document falls back to today's date, so the current year is used.
        LocalDate documentDate = document != null ? new LocalDate(document.getDateIncoming()) : new LocalDate();
        return documentDate.getYear();
    }

    /**
     * Генерация нового номера с увеличением значения автоинкремента
     */
    @Transactional
    @NotNull
    public String generateNewAndIncrement(@NotNull AbstractDocument<?> document) {
        // The number is built from the state before the counter advances. The next call therefore
        // yields the following value.
        DocumentNumberingState state = getState(document);
        String number = state.getNew(document);
        state.incrementValue();
        return number;
    }

    /**
     * Генерация нового номера из шаблона
     */
    @Transactional
    @NotNull
    public String generateNew(@NotNull AbstractDocument<?> document) {
        // This call does not advance the counter itself.
        return getState(document).getNew(document);
    }

    /**
     * Генерирует новые номера.
     */
    @NotNull
    public List<String> generateNew(DocumentType documentType, int count) {
        // In the chain edition the caller gets count empty strings instead of real numbers.
        // Collections.nCopies throws for a negative count.
        if (isChain()) {
            // В сети возвращаем пустые номера
            return Collections.nCopies(count, "");
        }

        // Outside the chain edition, the local department's state for the current year supplies
        // the numbers.
        final DepartmentEntity department = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        return getState(documentType, department).getNextNumbers(count);
    }

    /**
     * Получение текущего состояния нумерации документов
     */
    @NotNull
    DocumentNumberingState getState(@NotNull AbstractDocument<?> document) {
        DepartmentEntity department;
        // In the chain edition, a department state is used only when the document belongs to
        // exactly one department. Zero, several or a null collection fall back to the
        // corporation-wide state, keyed by a null department.
        if (isChain()) {
            Collection<DepartmentEntity> departments = document.getDepartments();
            department = departments != null && departments.size() == 1 ? Iterables.getOnlyElement(departments) : null;
        } else {
            department = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        }

        return getState(document.getType(), department, documentYear(document));
    }

    /**
     * Получение текущего состояния нумерации документов без привязки к подразделению
     */
    @NotNull
    DocumentNumberingState getGlobalState(@NotNull DocumentType documentType, int year) {
        // A null department selects the corporation-wide state.
        DepartmentEntity department = null;
        return getState(documentType, department, year);
    }

    /**
     * Получение состояния нумерации документов за текущий год
     */
    protected DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity) {
        return getState(type, departmentEntity, DateUtils.currentYear());
    }

    @NotNull
    @Transactional
    protected abstract DocumentNumberingState getState(@NotNull DocumentType documentType, @Nullable DepartmentEntity department, int year);

    private static boolean isChain() {
        return EditionManager.INSTANCE.current().isChain();
    }

    @NotNull
    protected DocumentNumberingSettings createDefaultSettings(DocumentType documentType, CorporatedEntity corporatedEntity) {
        // Defaults come from the DbSetup of the current edition, so they can differ between
        // editions.
        DbSetup dbSetup = EditionManager.INSTANCE.current().getDbSetup();
        return dbSetup.createDocumentNumberingDefaultSettings(corporatedEntity, documentType);
    }

    @Transactional
    public boolean shouldNumberBeChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        // The decision is made by a builder from the new document's state. The old document may be
        // null.
        return getState(newDocument).createBuilder().shouldNumberBeChanged(oldDocument, newDocument);
    }

    public DocumentNumberingSettings getSettings(@NotNull DocumentType documentType) {
        final CorporatedEntity customer;
        // The chain edition reads settings at the corporation level. Otherwise it reads them at
        // the local department.
        if (isChain()) {
            customer = CorporationService.getCorporation();
        } else {
            customer = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        }
        return getSettingsWithInheritance(documentType, customer);
    }

    public DocumentNumberingSettings getSettings(@NotNull DocumentNumberingState state) {
        DepartmentEntity department = state.getDepartment();
        // A state without a department resolves its settings against the corporation.
        CorporatedEntity customer = department != null ? department : CorporationService.getCorporation();
        return getSettingsWithInheritance(state.getDocumentType(), customer);
    }

    /**
     * Возвращает настройки нумерации выбранного типа документа для заданной сущности
     * с учетом наследования настроек.
     */
    @NotNull
    public abstract DocumentNumberingSettings getSettingsWithInheritance(@NotNull DocumentType documentType, @NotNull CorporatedEntity entity);

    /**
     * Возвращает настройки нумерации ровно для заданной сущности.
     * Если настройки не найдены, они создаются.
     */
    @NotNull
    public abstract DocumentNumberingSettings getOrCreateSettings(@NotNull DocumentType documentType, @NotNull CorporatedEntity entity);

    /**
     * Получение значений автоинкременторов для всех типов документов с учетом
     * переданного подразделения
     *
     * @param department подразделение для которого получаются автоинкременторы
     *                   иначе получаем автоинкременторы для корпорации.
     * @return группа DocumentNumberingAutoincrementValues
     */
    @Transactional
    public DocumentNumberingAutoincrementValues getAutoIncrementValues(@Nullable DepartmentEntity department) {
        // Reads the current-year state of every document type for the given department, or
        // corporation-wide when null. The result's owner is that department or, for null, the
        // corporation.
        Map<DocumentType, Integer> result = Maps.newHashMap();
        for (DocumentType documentType : DocumentType.values()) {
            DocumentNumberingState state = getState(documentType, department);
            result.put(documentType, state.getCurrentAutoIncrementValue());
        }
        return new DocumentNumberingAutoincrementValues(department != null ? department : CorporationService.getCorporation(), result);
    }

    /**
     * Установка значений автоинкременторов для всех типов документов
     * @param autoincrementValues значения автоинкременторов
     */
    public void setAutoIncrementValues(
            @NotNull DocumentNumberingAutoincrementValues autoincrementValues
    ) {
        // The year is taken once, so every counter is written to the same year even if the loop
        // crosses midnight.
        final int year = DateUtils.currentYear();
        for (Map.Entry<DocumentType, Integer> entry : autoincrementValues.getAutoincrementValuesByType().entrySet()) {
            // The owner is the same for every entry. With an owner of any other type, the first
            // entry throws before any counter is written. An empty map writes nothing and raises
            // no error.
            CorporatedEntity corporatedEntity = autoincrementValues.getCorporatedEntity();
            final DepartmentEntity department;
            if (corporatedEntity instanceof DepartmentEntity) {
                department = (DepartmentEntity) corporatedEntity;
            } else if (corporatedEntity instanceof Corporation) {
                department = null; //если не передали конкретный департамент то выставляем для всей корпорации
            } else {
                throw Exceptions.illegalArgument("Only %s and %s could have autoincrement counters, but new counter values were specified for %s",
                        DepartmentEntity.class.getSimpleName(), Corporation.class.getSimpleName(), corporatedEntity);
            }
            setAutoIncrementValue(entry.getKey(), department, year, entry.getValue());
        }
    }

    @Transactional
    public void setAutoIncrementValue(@NotNull DocumentType documentType, @Nullable DepartmentEntity department, int year, int autoincrementValue) {
        // Only the state for the given type, department and year changes.
        DocumentNumberingState state = getState(documentType, department, year);
        state.setCurrentAutoIncrementValue(autoincrementValue);
    }

    abstract void clear();

    @NotNull
    private Multiset<String> getUsedNumbers(@NotNull DocumentType documentType, int year) {
        // The key always uses a null department, so counts are shared by all departments. The same
        // number used in two departments for one type and year counts 2.
        YearIndexKey key = new YearIndexKey(documentType, null, year);

        Multiset<String> numbers = usedNumbers.get(key);
        // A multiset is created lazily on first access, so callers never receive null.
        if (numbers == null) {
            numbers = ConcurrentHashMultiset.create();
            usedNumbers.put(key, numbers);
        }
        return numbers;
    }

    /**
     * Fetches only the document-number column of the type's document class. It keeps documents
     * with an incoming date in the given range and a status other than DELETED.
     */
    private static class StandardNumbersLoader implements DocumentNumbersLoader {
        DocumentType documentType;

        public StandardNumbersLoader(DocumentType documentType) {
            this.documentType = documentType;
        }

        @Override
        public Collection<String> loadDocumentNumbers(Date dateFrom, Date dateTo) {
            return HibernateUtil.fetchAll(
                    documentType.getDocumentClass(),
                    HibernateUtil.and(
                            AbstractDocument.DATE_INCOMING.betweenIncludingLower(dateFrom, dateTo),
                            AbstractDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED)
                    ),
                    AbstractDocument.DOCUMENT_NUMBER.typedValue());
        }
    }
}
