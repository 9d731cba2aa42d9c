package resto.back.documents;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * {@link AbstractDocument Документ}, обрабатываемый системой.
 *
 * @param <T> - базовый тип для элементов описи документа
 * @see DocumentStatus
 */
@MappedSuperclass
@AccessType("field")
public abstract class ProcessableDocument<T extends Entity & DocumentItem> extends AbstractDocument<T> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ProcessableDocument() {
    }

    protected ProcessableDocument(@NotNull String documentNumber, @NotNull Date dateIncoming) {
        this(Guid.next(), documentNumber, dateIncoming);
    }

    protected ProcessableDocument(@NotNull Guid guid, @NotNull String documentNumber, @NotNull Date dateIncoming) {
        super(guid, documentNumber, dateIncoming);
    }

    /**
     * Full processing is partial processing of every item, so a subclass that only overrides
     * doProcessPartially gets both paths.
     */
    protected void doProcess() {
        doProcessPartially(getItems());
    }

    /**
     * Subclasses that do not override this fail on both full and partial processing unless they
     * also override doProcess.
     */
    protected void doProcessPartially(Collection<T> itemsToProcess) {
        throw new UnsupportedOperationException("Partial processing is not implemented");
    }

    protected abstract void doUndoProcess();

    protected void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        throw new UnsupportedOperationException("Partial processing is not implemented");
    }

    /**
     * Order matters: old item versions are unprocessed before new ones are processed, then the
     * document is marked processed and saved inside one updating/update pair.
     */
    public void reprocessPartially(DocumentReprocessItemSet<T> reprocessItemSet) {
        updating();
        doUndoProcessPartially(reprocessItemSet.getItemsToUnprocess());
        doProcessPartially(reprocessItemSet.getItemsToProcess());
        setStatus(DocumentStatus.PROCESSED);
        update();
    }

    /**
     * Частичная переотработка позиций {@link #reprocessPartially(DocumentReprocessItemSet) возможна}?
     *
     * @return следует ли сначала отменить обработку предыдущей версии этого документа,
     *     а затем обработать документы заново -- только те позиции, которые изменились или были удалены
     *     и только их
     */
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // Returning false by default forces full undo and reprocess on every change of a processed
        // document.
        return false;
    }

    /**
     * Проверка двух позиций на "эквивалентность" -- означает, что значимые атрибуты позиций
     * {@link AbstractDocument#getId() с одним и тем же onId} совпадают.
     * Используется при {@link #doReprocess(resto.back.documents.ProcessableDocument) переотработке документа},
     * для частичной обработки только изменившихся позиций.
     *
     * @param item - текущая позиция в версии обрабатываемого документа
     * @param oldItem - позиция в предыдущей версии документа
     * @return {@code true}, значимые атрибуты позиций совпадают
     */
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // Returning false by default means every item present in both versions counts as changed,
        // so all of them are undone and redone.
        return false;
    }

    /**
     * Основные данные о входящем документе, по которым определяется идентичность позиций
     * документа других версий.
     *
     * @return {@code true}, данные документа совпадают
     */
    protected boolean areDocumentHeadersEqual(ProcessableDocument<T> oldDocument) {
        // Dates are compared with DateUtils and the other fields null-tolerantly, so two null
        // numbers or conceptions count as equal.
        return DateUtils.areEqual(getDateIncoming(), oldDocument.getDateIncoming())
                && Objects.equal(getDocumentNumber(), oldDocument.getDocumentNumber())
                && Objects.equal(getConception(), oldDocument.getConception());
    }

    /** {@inheritDoc} */
    @Override
    public void delete() {
        // Processing is undone before deletion even when the document is not processed.
        doUndoProcess();
        super.delete();
    }

    @Override
    protected void forcedDelete() {
        // A store session opened by a caller is reused and left open; only a session begun here is
        // closed here.
        final boolean firstSessionOpen = RestoServiceLocator.get(StoreSessionAccessor.class).isOpened();
        try {
            if (!firstSessionOpen) {
                RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            }
            // Undo runs only for processed documents, unlike delete, which always undoes.
            if (status == DocumentStatus.PROCESSED) {
                doUndoProcess();
            }
            super.forcedDelete();
            // endUpdate runs only on success; on an exception the finally block still closes a
            // session opened here.
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            if (!firstSessionOpen) {
                RestoServiceLocator.get(StoreSessionAccessor.class).close();
            }
        }
    }

    @Override
    protected void forcedMerge() {
        final boolean firstSessionOpen = RestoServiceLocator.get(StoreSessionAccessor.class).isOpened();
        try {
            if (!firstSessionOpen) {
                RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            }
            // The status is captured before the merge so the document is reprocessed exactly when
            // it was processed before.
            final boolean reprocessNeeded = status == DocumentStatus.PROCESSED;
            if (reprocessNeeded) {
                doUndoProcess();
            }
            super.forcedMerge();
            if (reprocessNeeded) {
                doProcess();
            }
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            if (!firstSessionOpen) {
                RestoServiceLocator.get(StoreSessionAccessor.class).close();
            }
        }
    }

    /**
     * Действия по обработке при переотработке документа: содержимое может изменяться --
     * добавление, удаление или замена позиций.
     * Если есть изменившиеся позиции, проводится только разница, иначе -- полная отмена обработки
     * с последующим проведением заново.
     *
     * @param oldDocument - предыдущая версия документа
     * @see #getPartiallyReprocessItemSet(ProcessableDocument)
     */
    protected void doReprocess(ProcessableDocument<T> oldDocument) {
        final DocumentReprocessItemSet<T> itemSet = getPartiallyReprocessItemSet(oldDocument);
        // An empty set means nothing differs item by item, and the fallback is a full undo and
        // process.
        if (!itemSet.isEmpty()) {
            reprocessPartially(itemSet);
        } else {
            doUndoProcess();
            doProcess();
        }
    }

    /**
     * Items are matched by id: an old item with no new counterpart is unprocessed, a changed pair
     * is unprocessed and reprocessed, and a new id is only processed. Example: old ids {A,B}, new
     * {B',C} with B' not equivalent to B gives unprocess {A,B} and process {B',C}.
     */
    protected DocumentReprocessItemSet<T> getPartiallyReprocessItemSet(ProcessableDocument<T> oldDocument) {
        Map<Guid, T> newItems = getIdToItemMap();

        // LinkedHashSet keeps item order stable and drops an item added twice.
        Set<T> itemsToUnprocess = new LinkedHashSet<T>();
        Set<T> itemsToProcess = new LinkedHashSet<T>(getItems().size());

        // Прогоняем старое содержимое, определяя: какие позиции надо убрать, а какие можно оставить.
        for (T oldItem : oldDocument.getItems()) {
            final T newItem = newItems.get(oldItem.getId());
            if (newItem == null) {
                itemsToUnprocess.add(oldItem); // удаляем
            } else if (!areItemsEquivalent(newItem, oldItem)) {
                itemsToUnprocess.add(oldItem); // удаляем предидущую версию
                itemsToProcess.add(newItem);   // заменяем на новую
            }
        }

        // Прогоняем текущее содержимое, определяя какие позиции надо добавить к уже обработанным.
        Map<Guid, T> oldItems = oldDocument.getIdToItemMap();
        for (T item : getItems()) {
            final T oldItem = oldItems.get(item.getId());
            if (oldItem == null) {
                itemsToProcess.add(item); // новая позиция
            }
        }
        return DocumentReprocessItemSet.newInstanceNoCopy(itemsToUnprocess, itemsToProcess);
    }

    public void saveAndProcess(@Nullable User user, @Nullable Date date) {
        saveWithStatus(DocumentStatus.PROCESSED, user, date);
    }

    public void saveAndUndoProcess(User user, Date date) {
        saveWithStatus(DocumentStatus.NEW, user, date);
    }

    @SuppressWarnings({"unchecked", "ReferenceEquality"})
    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The stored version is looked up by this document's id; null means the document is being
        // saved for the first time.
        ProcessableDocument<T> oldProcessableDocument = entityManager.get(
                TypesUtil.getDataClass(this), getId());
        // When the stored instance is this same object, old and new versions cannot be compared,
        // so this is only logged and processing continues.
        if (oldProcessableDocument != null && this == oldProcessableDocument) {
            RestoException exception = RestoException.format("Attempt to save document without copy: %s", this);
            LOG.warn.messageOnly(exception);
            LOG.trace.stacktrace(exception);

        }
        if (oldProcessableDocument != null && oldProcessableDocument.getStatus() == DocumentStatus.PROCESSED) {
            if (status == DocumentStatus.PROCESSED) {
                // Partial reprocessing is skipped when the old version is this same object, since
                // the item diff would be empty.
                if (oldProcessableDocument != this && isPartialReprocessingSupported(oldProcessableDocument)) {
                    // частичная переотработка возможна -- сравниваем предыдущего и текущее содержимое
                    // документа, проводим только изменения
                    doReprocess(oldProcessableDocument);
                } else {
                    // полная переотработка
                    doUndoProcess();
                    doProcess();
                }
            } else { // отменяем обработку
                // The undo runs on the old version, so the items that were actually processed are
                // reversed.
                oldProcessableDocument.doUndoProcess();
            }
        } else { // очередная только обработка
            if (status == DocumentStatus.PROCESSED) {
                doProcess();
            } else { // если не меняют статус ни словом ни делом -- обработки и не было
                // A document that was not processed and stays unprocessed still gets an undo;
                // subclasses must tolerate undoing with nothing processed.
                doUndoProcess();
            }
        }
        // The deletion hook runs after the processing steps above, whatever branch they took.
        if (status == DocumentStatus.DELETED) {
            processDeletion();
        }
    }

    protected void processDeletion() {
        // empty
    }

}
