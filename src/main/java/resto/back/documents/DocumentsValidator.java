/*
 * Checks one department's documents before a period is closed and adds error lines to a
 * SimpleValidationInfo. validateClosedDocuments builds a date interval from the old and new close
 * dates. It then reports documents still in NEW status, unless that check is switched off, and
 * always reports automatic documents that are not editable in that interval.
 * validateNotProcessedAutomaticDocuments separately reports automatic NEW documents dated from a
 * given day onward. The department and DAO are fixed at construction, and each found document is
 * listed as its localized type name followed by its number.
 */
package resto.back.documents;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ManualOrAutomaticDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

/**
 * Класс для валидации документов отдела при закрытии периода.
 */
public class DocumentsValidator {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    @NotNull private final DepartmentEntity department;
    @NotNull private final DocumentsDao documentsDao;
    /**
     * When true, validateClosedDocuments skips the NEW-status check and only logs that it did; it
     * is set only in the constructor.
     */
    private boolean notProcessedDocumentsValidationDisabled;

    public DocumentsValidator(@NotNull DepartmentEntity department, @NotNull DocumentsDao documentsDao, boolean notProcessedDocumentsValidationDisabled) {
        this.department = department;
        this.documentsDao = documentsDao;
        this.notProcessedDocumentsValidationDisabled = notProcessedDocumentsValidationDisabled;
    }

    // Проверка документов в закрываемом периоде.
    public void validateClosedDocuments(@NotNull SimpleValidationInfo validationInfo, @Nullable Date oldCloseDate, @NotNull Date newCloseDate) {
        // Проверяем, что все документы из интервала [старая дата закрытия, новая дата закрытия) прошли проведение
        IntervalCriteria<Date> intervalCriteria = oldCloseDate == null ? IntervalCriteria.lessThan(newCloseDate) : IntervalCriteria.betweenIncludingLower(oldCloseDate, newCloseDate);
        // The interval above is either everything before newCloseDate, when there was no earlier
        // close, or the half-open range from oldCloseDate up to newCloseDate, so a document dated
        // exactly at newCloseDate is not checked.
        if (isNotProcessedDocumentsValidationDisabled()) {
            LOG.info("Skipping validation of not processed documents.");
        } else {
            validateNotProcessedDocuments(validationInfo, intervalCriteria);
        }

        // This check runs whatever the flag says, so closing a period can still fail on
        // non-editable automatic documents.
        validateNotEditableDocuments(validationInfo, intervalCriteria);
    }

    private void validateNotProcessedDocuments(SimpleValidationInfo validationInfo, IntervalCriteria<Date> intervalCriteria) {
        // The DAO is asked for NEW documents of this department in the interval, and the overload
        // below filters the result again on status and date.
        Collection<AbstractDocument> documents = documentsDao.getDocumentsByDepartmentsAndStatus(AbstractDocument.class, intervalCriteria, Collections.singleton(department), EnumSet.of(DocumentStatus.NEW));
        Collection<String> notProcessed = validateNotProcessedDocuments(documents, intervalCriteria);
        validationInfo.tryAddErrors(notProcessed, LocalizationUtil.getMessage(RestoServerErrors.NotApprovedDocumentsFound));
    }

    /**
     * Keeps only documents whose status is NEW and whose incoming date satisfies the interval,
     * then maps each to its description in stream order.
     */
    private Collection<String> validateNotProcessedDocuments(Collection<AbstractDocument> documents, IntervalCriteria<Date> intervalCriteria) {
        return documents.stream()
                .filter(doc -> doc.getStatus().equals(DocumentStatus.NEW) &&
                        IntervalCriteria.contains(intervalCriteria, doc.getDateIncoming()))
                .map(doc -> getDocumentDescription(doc))
                .collect(Collectors.toList());
    }

    private void validateNotEditableDocuments(SimpleValidationInfo validationInfo, IntervalCriteria<Date> intervalCriteria) {
        // The DAO result is filtered again below, so only documents that meet every condition
        // there become errors.
        Collection<PartiallyProcessableDocument<?, ?>> processableDocuments = documentsDao.getNotEditableAutomaticDocuments(intervalCriteria, department);
        Collection<String> notClosed = validateNotEditableDocuments(processableDocuments, intervalCriteria);
        validationInfo.tryAddErrors(notClosed, LocalizationUtil.getMessage(RestoServerErrors.OpenAutomaticDocumentsFound));
    }

    /**
     * A document passes only if it is automatic, not editable, has a non-null department set that
     * contains this department, and has an incoming date inside the interval; a null department
     * set excludes it instead of failing.
     */
    private Collection<String> validateNotEditableDocuments(Collection<PartiallyProcessableDocument<?, ?>> documents, IntervalCriteria<Date> intervalCriteria) {
        return documents.stream()
                .filter(doc -> doc.isAutomatic() && !doc.isEditable() &&
                        doc.getDepartments() != null && doc.getDepartments().contains(department) &&
                        IntervalCriteria.contains(intervalCriteria, doc.getDateIncoming())
                )
                .map(doc -> getDocumentDescription(doc))
                .collect(Collectors.toList());
    }

    /**
     * The interval here has only a lower bound, dateFrom inclusive, so every later NEW document is
     * fetched; the same validationInfo is returned for chaining.
     */
    public SimpleValidationInfo validateNotProcessedAutomaticDocuments(SimpleValidationInfo validationInfo, @NotNull Date dateFrom) {
        Collection<AbstractDocument> documents = documentsDao.getDocumentsByDepartmentsAndStatus(AbstractDocument.class, IntervalCriteria.greaterOrEqualsThan(dateFrom), Collections.singleton(department), EnumSet.of(DocumentStatus.NEW));
        Collection<String> notProcessed = Lists.newArrayList();
        for (AbstractDocument<?> document : documents) {
            // Documents that are not ManualOrAutomaticDocument, or are manual, are skipped even
            // though they are NEW.
            if (document instanceof ManualOrAutomaticDocument && ((ManualOrAutomaticDocument) document).isAutomatic()) {
                notProcessed.add(getDocumentDescription(document));
            }
        }
        validationInfo.tryAddErrors(notProcessed, LocalizationUtil.getMessage(RestoServerErrors.NotApprovedAutomaticDocumentsFound));
        return validationInfo;
    }

    /**
     * For a document whose number is 42, the result is the localized enum name of its type, a
     * space, the numero sign and 42.
     */
    private static String getDocumentDescription(@NotNull Document<?> document) {
        final String documentFormat = "%s \u2116%s";
        return String.format(documentFormat, LocalizationUtil.getEnumName(document.getType()), document.getDocumentNumber());
    }

    public boolean isNotProcessedDocumentsValidationDisabled() {
        return notProcessedDocumentsValidationDisabled;
    }
}
