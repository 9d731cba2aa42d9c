package resto.front.processing;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.DocumentTimeType;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.Functions;

/**
 * Класс для помощи в корректировке складских документов сессии на закрытие сессии кассы
 */
public class SessionWriteoffHelper {
    /**
     * Document types whose document class implements PartiallyProcessableDocument. The list is
     * computed once, when the class loads, from DocumentType.values().
     */
    public final static List<DocumentType> PARTIALLY_PROCESSABLE_DOCUMENT_TYPES =
            Functions.filter(Arrays.asList(DocumentType.values()),
                documentType -> PartiallyProcessableDocument.class.isAssignableFrom(documentType.getDocumentClass()));

    private SessionWriteoffHelper() {}

    /**
     * Корректируем документы смены при закрытии смены
     *
     * @param bse событие для которого делаем корректировку
     */
    public static void processSessionClosed(CloseSessionEvent bse) {
        // ищем документы, созданные сменой
        final Collection<PartiallyProcessableDocument<?, ?>> allDocuments =
                getDocumentsBySessionId(PARTIALLY_PROCESSABLE_DOCUMENT_TYPES, bse.getSessionId());

        // Корректируем документы в рамках складской сессии
        StoreSessionTemplate.create().exec(() -> {
            // All documents of the session are corrected within a single store session run.
            for (PartiallyProcessableDocument<?, ?> document : allDocuments) {
                processSessionClosedForDocument(document, bse);
            }
        });
    }

    /**
     * Собирает документы указанных типов начиная с начала периода
     * и оставляет только неудаленные документы указанной сессии.
     * @param documentTypes искомые типы документов
     * @param sessionId гуид сессии, к которой отосится документ
     */
    public static Collection<PartiallyProcessableDocument<?, ?>> getDocumentsBySessionId(Iterable<DocumentType> documentTypes, Guid sessionId) {
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // поеиод выборки документов
        Date fromDate = em.getPeriodStartDate();
        // Only documents dated on or after the period start date are loaded. Session documents
        // dated before it are not found.
        IntervalCriteria<Date> period = IntervalCriteria.greaterOrEqualsThan(fromDate);

        // собираем документы
        Collection<PartiallyProcessableDocument<?, ?>> docs = Lists.newArrayList();
        for (DocumentType documentType : documentTypes) {
            Class<? extends AbstractDocument<?>> documentClass = documentType.getDocumentClass();

            // Types whose class is not PartiallyProcessableDocument are skipped, so callers may
            // pass any types.
            if (PartiallyProcessableDocument.class.isAssignableFrom(documentClass)) {
                Collection<?> documents = documentsDao
                        .getDocumentsReadOnly((Class<AbstractDocument<?>>)documentClass, period);
                docs.addAll((Collection<PartiallyProcessableDocument<?, ?>>) documents);
            }
        }

        // фильтруем документы, чтобы оставить [не удаленные] документы текущей сессии (убрали чужие и удаленные)
        List<PartiallyProcessableDocument<?, ?>> sessionDocuments = docs.stream()
                .filter(d -> d.getStatus() != DocumentStatus.DELETED
                        && sessionId.equals(d.getSessionId()))
                .collect(Collectors.toList());
        // Deleted documents and documents of other sessions are dropped. sessionId must not be
        // null, or the filter throws NullPointerException once any document is loaded.
        return sessionDocuments;
    }

    /**
     * Корректируем документ
     */
    private static <TDoc extends PartiallyProcessableDocument<?, ?>> void processSessionClosedForDocument(TDoc doc, CloseSessionEvent bse) {
        // The document is made editable before its date is changed or it is marked deleted.
        doc.setEditable(true);

        reprocessBySessionCloseTimeIfNecessary(doc, bse);

        // A document left without items after session close is marked deleted rather than kept
        // empty.
        if (doc.getItems().isEmpty()) {
            doc.markDeleted(null, null);
        }
    }

    /**
     * Переносит дату учета документа на время закрытия смены, если так задано настройками типа документа
     */
    private static <TDoc extends PartiallyProcessableDocument<?, ?>> void reprocessBySessionCloseTimeIfNecessary(TDoc doc, CloseSessionEvent bse) {
        // If there are no settings, or the time type is anything other than SESSION_END_TIME, the
        // document is left unchanged.
        DefaultDocumentTime timeSettings = DocumentService.getDefaultDocumentTime(doc.getType());

        // Если правило назначения даты для документа задано относительно времени закрытия смены - переобрабатываем.
        if (timeSettings != null && timeSettings.getTimeType() == DocumentTimeType.SESSION_END_TIME) {
            // Only AbstractDocument instances can take a new accounting date. Other documents are
            // skipped.
            if (doc instanceof AbstractDocument) {
                @SuppressWarnings("unchecked")
                AbstractDocument<?> abstractDocument = (AbstractDocument<?>) doc;
                // Throws NullPointerException before anything is saved if the close event has no
                // close date.
                abstractDocument.setDateIncoming(Objects.requireNonNull(bse.getCloseDate()));
                // Saves with the document's current status, so the status stays as it was.
                doc.saveWithStatus(doc.getStatus());
            }
        }

    }

    /**
     * Производит расчет даты учета документа по настройкам типа документа
     * @param dayIncoming день учета
     * @param dateIncoming дата учета по умолчанию
     * @param documentType тип обрабатываемого документа
     * @return дата учета документа
     */
    @NotNull
    public static DateTime calculateDateIncoming(@NotNull LocalDate dayIncoming, @NotNull DateTime dateIncoming, DocumentType documentType) {
        // DocumentService picks the final processing time from the type settings, the accounting
        // day and the default time.
        LocalDateTime localDateTime = DocumentService.getDocumentProcessingDate(documentType, dayIncoming, dateIncoming.toLocalDateTime());
        // The conversion goes through java.util.Date, so the result is in the default time zone.
        return new DateTime(localDateTime.toDate());
    }

    public static DateTime calculateDateIncoming(ItemSaleEvent bse, DocumentType documentType) {
        // For sale events, the default time is the session open time and the day is the event's
        // day.
        return calculateDateIncoming(bse.getDay(), new DateTime(bse.getOpenTime()), documentType);
    }
}
