package resto.back.documents;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.CostPriceItemValidationException;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.menu.TimeTableIntersectionException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.RestoLogger;

/**
 * Объединяет методы обработки или удаления документов с возможностью вернуть сообщение в случае ошибки
 */
@RemoteService(name = "documentGroupOperation")
public class DocumentGroupOperationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Works on a deep clone rather than the given instance. Any exception thrown here, including
     * the IllegalArgumentException for a document that is not a ProcessableDocument, is caught per
     * document and reported as a failed result. It does not stop the batch.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> PROCESS = document -> {
        if (!(document instanceof ProcessableDocument)) {
            throw new IllegalArgumentException("Cannot process document that is not instance of ProcessableDocument");
        }
        return DocumentService.saveDocumentWithStatus(
                EntityUtil.deepClone(document), DocumentStatus.PROCESSED, true);
    };

    /**
     * Only a PROCESSED document can be unprocessed, and it goes back to NEW. Any other status
     * yields a displayable error that ends up in the result map.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> UNPROCESS = document -> {
        if (document.getStatus() != DocumentStatus.PROCESSED)
            throw DisplayableException.error(RestoServerErrors.Document_must_have_state_processed);
        return DocumentService.saveDocumentWithStatus(
                EntityUtil.deepClone(document), DocumentStatus.NEW);
    };

    /**
     * Any status except DELETED may be deleted. Deleting twice gives a displayable error for that
     * document only.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> DELETE = document -> {
        if (document.getStatus() == DocumentStatus.DELETED) {
            throw DisplayableException.error(RestoServerErrors.Document_is_already_deleted);
        }
        return DocumentService.saveDocumentWithStatus(
                EntityUtil.deepClone(document), DocumentStatus.DELETED);
    };

    /**
     * A restored document always becomes NEW, whatever status it had before deletion.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> RESTORE = document -> {
        if (document.getStatus() != DocumentStatus.DELETED) {
            throw DisplayableException.error(RestoServerErrors.Document_must_have_state_deleted);
        }
        return DocumentService.saveDocumentWithStatus(
                EntityUtil.deepClone(document), DocumentStatus.NEW);
    };

    /**
     * Saves the given document itself, without a clone or a status check.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> UPDATE = document -> {
        return DocumentService.saveOrUpdateDocument(document, null);
    };

    /**
     * Массово осуществляет опроведение документов. Если при опроведении документа возникла ошибка, то об этом будет
     * выведено сообщение. Метод выполняется без обёртки в транзакцию, так как внутри него для каждого документа
     * транзакция будет открываться индивидуально и закрываться в зависимости от результата операции.
     *
     * @param documentIds Id документов
     * @return карта с результатом опроведения, где ключ id документа, а значение результат опроведения
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> processDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, PROCESS);
    }

    /**
     * Массово отменяет проведение документов. Если документ не проведён или при отмене проведения документа возникла
     * ошибка, то об этом будет выведено сообщение. Метод выполняется без обёртки в транзакцию, так как внутри него для
     * каждого документа транзакция будет открываться индивидуально и закрываться в зависимости от результата операции.
     *
     * @param documentIds Id документов
     * @return карта с результатом отмены проведения, где ключ id документа, а значение результат операции
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> undoProcessDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, UNPROCESS);
    }

    /**
     * Массово переводит документ в удалённые. Если документ уже удалён или при переводе документа возникла ошибка,
     * то об этом будет выведено сообщение. Метод выполняется без обёртки в транзакцию, так как внутри него для каждого
     * документа транзакция будет открываться индивидуально и закрываться в зависимости от результата операции.
     *
     * @param documentIds Id документов
     * @return карта с результатом удаления, где ключ id документа, а значение результат операции
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> deleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, DELETE);
    }

    /**
     * Массово переводит удалённый документ в нормальное состояние. Если документ не удалён или при восстановлении
     * статуса документа возникла ошибка, то об этом будет выведено сообщение. Метод выполняется без обёртки в
     * транзакцию, так как внутри него для каждого документа транзакция будет открываться индивидуально и закрываться
     * в зависимости от результата операции.
     *
     * @param documentIds Id документов
     * @return карта с результатом восстановления, где ключ id документа, а значение результат операции
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> unDeleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, RESTORE);
    }

    /**
     * Массово сохраняет новые данные в документ
     *
     * @param documents документы
     * @return карта с результатом обновления, где ключ id документа, а значение результат обновления
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> updateDocuments(@Arg("documents") List<AbstractDocument> documents) {
        return performGroupedDocumentOperation(documents, UPDATE);
    }

    /**
     * @param documents документы, с которыми производится операция
     * @param operation метод, которым выполняется операция с документом
     * @return карта, где ключ id документа, а значение результат операции
     */
    private static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(
            List<AbstractDocument> documents,
            Function<AbstractDocument<?>, DocumentValidationResult> operation) {
        // Each document runs in its own transaction below, so a failure rolls back only that
        // document. A call from inside an open transaction is refused rather than mixed with it.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entityManager.isInsideTransaction()) {
            throw RestoException.format("Method should not be called within open transaction.");
        }

        // The caller's warning setting is read once here and passed into every per-document store
        // session.
        boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
        // Keys are document ids, so a document listed twice keeps only its last result. An empty
        // input gives an empty map.
        Map<Guid, DocumentValidationResult> validationResult = new HashMap<>();

        for (AbstractDocument document : documents) {
            DocumentValidationResult result = doGroupedDocumentOperation(document, entityManager, enableWarnings, operation);
            validationResult.put(document.getId(), result);
        }

        return validationResult;
    }

    /**
     * @param documentIds Map<ID документа, тип документа>, с которыми производится операция
     * @param operation   метод, которым выполняется операция с полученным документом
     * @return карта, где ключ id документа, а значение результат операции
     */
    public static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(
            Map<Guid, DocumentType> documentIds,
            Function<AbstractDocument<?>, DocumentValidationResult> operation) {
        // Same guard as the list variant. Each document needs a transaction of its own.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entityManager.isInsideTransaction()) {
            throw RestoException.format("Method should not be called within open transaction.");
        }

        boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
        Map<Guid, DocumentValidationResult> validationResult = new HashMap<>();

        for (Map.Entry<Guid, DocumentType> item : documentIds.entrySet()) {

            Guid documentId = item.getKey();
            // Loading happens outside the per-document try block. An exception here ends the whole
            // call and no map is returned.
            final AbstractDocument<?> document = entityManager.getStrict(
                    item.getValue().getDocumentClass(), documentId);

            DocumentValidationResult result = doGroupedDocumentOperation(document, entityManager, enableWarnings, operation);
            // The key is the loaded document's id, not the map key it was looked up by.
            validationResult.put(document.getId(), result);
        }

        return validationResult;
    }

    private static DocumentValidationResult doGroupedDocumentOperation(
            final AbstractDocument document, EntityManager entityManager,
            final boolean enableWarnings, Function<AbstractDocument<?>, DocumentValidationResult> operation) {

        // A one-element array lets the lambdas below assign the result, because captured locals
        // must be effectively final.
        final DocumentValidationResult[] result = new DocumentValidationResult[]{null};
        final Guid documentId = document.getId();
        entityManager.runWithNewTransaction(() -> {
            try {
                // The operation runs in a store session with permissions enabled and the caller's
                // warning flag.
                StoreSessionTemplate.create()
                        .enablePermissions()
                        .setEnableWarnings(enableWarnings)
                        .exec(() -> {
                            result[0] = operation.apply(document);

                            // An operation that returns null is reported as a valid result.
                            if(result[0] == null) {
                                result[0] = new DocumentValidationResult(document.getDocumentNumber(), true);
                            }
                        });
            } catch (NegativeStoreBalanceException | CostPriceItemValidationException e) {
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                // Discards whatever this document changed. Documents handled earlier are
                // unaffected.
                entityManager.rollbackCurrentTransaction();
            } catch (TimeTableIntersectionException e) {
                String logMessage = String.format("Time table intersection while processing document №%s (id: %s)",
                        document.getDocumentNumber(), documentId);
                if(LOG.isDebugEnabled()) {
                    LOG.debug(logMessage, e);
                }
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (DisplayableException e) {
                String logMessage = String.format("An error occurred while processing document №%s (id: %s)",
                        document.getDocumentNumber(), documentId);
                LOG.warn(logMessage, e);
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (RuntimeException e) {
                String logMessage = String.format("Unknown error occurred while processing document №%s (id: %s)",
                        document.getDocumentNumber(), documentId);
                LOG.warn(logMessage, e);
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), LocalizationUtil.getMessage(RestoServerErrors.Error_unknown));
                entityManager.rollbackCurrentTransaction();
            }
        });

        return result[0];
    }
}
