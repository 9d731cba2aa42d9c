package resto.back.documents;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.db.Guid;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;

/**
 * Lookups of documents. Per the method docs, getDocument and getDocumentsCopy return copies, and
 * getDocumentsReadOnly returns read-only copies. getDocument returns null for a missing or deleted
 * document. getFromDocument applies the function whether or not the document is deleted.
 */
public interface DocumentsDao {
    /**
     * Получает копию документа по ID или null если документа не существует/удален
     *
     * @param documentClass класс документа
     * @param documentId Id документа
     * @param <T> класс документа
     * @return документ
     */
    @Nullable
    <T extends AbstractDocument<?>> T getDocument(Class<T> documentClass, Guid documentId);

    /**
     * Обработчик, который принимает на вход наследника AbstractDocument и возвращает результат вычисления<br>
     * Обработчик выполнится, только если не нулевой обработчик и документ, независимо от удаленности документа
     *
     * @param <TDoc> наследник AbstractDocument
     * @param <TResult> тип результата
     */
    @Nullable
    <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@NotNull Class<TDoc> documentClass, @NotNull Guid documentId, @NotNull Function<TDoc, TResult> function);

	/**
	 * Получает коллекцию копий документов типа documentClass.
	 *
	 * @return коллекция документов
	 */
	@NotNull
	<T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> documentClass,
																	   IntervalCriteria<Date> interval);

    /**
     * Получает коллекцию read-only копий документов типа documentClass.
     *
     * @return коллекция документов
     */
    @NotNull
    <T extends AbstractDocument<?>> java.util.Collection<T> getDocumentsReadOnly(Class<T> documentClass, IntervalCriteria<Date> interval);

	/**
	 * Получает коллекцию копий документов типа documentClass по списку подразделений и статусов документов.
	 *
	 * @param documentClass тип документов
	 * @param interval      интервал дат документов
	 * @param departments   подразделения
	 * @param statuses  статусы документов
	 * @return коллекция документов
	 */
	@NotNull
	<T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(@NotNull Class<T> documentClass,
																							 @NotNull IntervalCriteria<Date> interval,
																							 @NotNull Collection<DepartmentEntity> departments,
																							 @NotNull Set<DocumentStatus> statuses);

    /**
     * Возвращает обработанные приходные накладные, актуальные приходные накладные имеют статус processed,
     * отработанные - deleted
     *
     * @param documentClass класс документа
     * @param interval      интервал дат документов
     * @param departments   подразделения (могут быть null)
     * @param supplier      заданный поставщик (может быть null)
     * @param <T>           класс документа
     * @return коллекция документов
     */
    @NotNull
    <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(@NotNull Class<T> documentClass,
                                                                                                      @NotNull IntervalCriteria<Date> interval,
                                                                                                      @Nullable Collection<DepartmentEntity> departments,
                                                                                                      @Nullable User supplier);

    /**
     * Возвращает автоматически созданные за период проведённые документы, которые нельзя больше редактировать.
     */
    Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@NotNull IntervalCriteria<Date> interval, @NotNull DepartmentEntity department);

    /**
     * Возвращает все возвраты незакрепленные за инвойсами, в которых не истёк срок и которые не были созданы автоматически.
     */
    @NotNull
    Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid invoiceId);

    /**
     * Never returns null.
     */
    @NotNull
    List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId);

    /**
     * The interval is required. stores may be null.
     */
    boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores);

    /**
     * The interval is required. stores may be null.
     */
    boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores);

    /**
     * Возвращает себестоимость по документу произвольного типа в момент создания документа
     */
    Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId);

    /**
     * Возвращает документ указанного типа с таким номером
     *
     * @param documentType тип документа
     * @param number       номер документа
     * @return документы
     */
    @NotNull
    Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType documentType, @NotNull final String number);

}
