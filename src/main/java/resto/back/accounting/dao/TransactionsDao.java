package resto.back.accounting.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

/**
 * Read and delete access to accounting transactions: ranges, lookups by owning entity, and
 * balances or turnovers as of a date.
 */
public interface TransactionsDao {

	// sort order of returning collections
	public static enum SortOrder {ASCENDING, DESCENDING}

	/**
	 * Возвращает список всех транзакция для заданного счета в заданном диапазоне дат
	 *
	 * @param range    временной диапазон
	 * @param account счет
	 * @return список транзакций
	 */
	@SuppressWarnings("rawtypes") Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, Account account, SortOrder order);

	/**
	 * Возвращает список всех транзакция для заданного пользователя в заданном диапазоне дат
	 *
	 * @param range    временной диапазон
	 * @param user пользователь
	 * @return список транзакций
	 */
	@SuppressWarnings("rawtypes") Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, User user, SortOrder order);

	/**
	 * Возвращает список всех транзакция для заданного склада и продукта в заданном диапазоне дат.
	 *
	 * @param range    временной диапазон
	 * @param store    склад, для которого ищем все транзакции
	 * @param product  Продукт, для которого ищем все транзакции
	 * @param sortOrder
	 * @return список транзакций
	 */
	Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, Store store, Product product, SortOrder sortOrder);

	/**
	 * Multi-store, multi-product form of the store and product range query.
	 */
	Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> range, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder);

	/**
	 * Возвращает список всех транзакция для заданного диапазона времени, заданного продукта и склада
	 *
	 * @param range             временной диапазон
	 * @param storeProductPair склад + продукт, для которого ищем все транзакции
	 * @param order             порядок сортировки
	 * @return список транзакций
	 */
	Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, StoreProductPair storeProductPair, SortOrder order);

	/**
	 * Same range as selectRange for a store and product pair, with a name that limits the result
	 * to modifiable transactions.
	 */
	Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<java.util.Date> range, StoreProductPair storeProductPair, SortOrder order);

	/**
	 * Removes the store cost corrections for one store and product pair within the range.
	 */
	void deleteStoreCostCorrections(IntervalCriteria<Date> range, StoreProductPair storeProductPair);

	/**
	 * Удаляет все транзакции, созданные при внесении инвентаризационных изменений.
	 *
	 * @param event
	 */
	void deleteInventoryCorrection(ProductInventoryEvent event);

	/**
	 * Range query narrowed by both account and user.
	 */
	@SuppressWarnings("rawtypes") Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, Account account, User user, SortOrder order);

	/**
	 * Range query over several accounts at once.
	 */
	Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> range, Collection<Account> account, SortOrder order);

    /**
     * Range query over several accounts, limited to one user as the counteragent.
     */
    Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateRange, @NotNull Collection<Account> accounts, @NotNull User user, @NotNull SortOrder sortOrder);

    /**
     * Range query for one product across all stores and accounts.
     */
    @SuppressWarnings("rawtypes") Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<java.util.Date> range, Product product, SortOrder order);

	/**
	 * Возвращает все транзакции, соответствующие данному документу
	 *
	 * @param document документ
	 * @return транзакции, соответствующие данному документу
	 */
	Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document);

	/**
	 * Возвращает информацию о транзакциях документа
	 *
	 * @param documentId идентификатор документа
	 * @return информация о транзакциях документа
	 */
	@NotNull
	DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> excludeIds);

	/**
	 * Возвращает все транзакции, соответствующие данному идентификатору документа
	 *
	 * @param documentId идентификатор документа
	 * @return транзакции, соответствующие данному идентификатору документа
	 */
	@NotNull
	Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId);

	/**
	 * Возвращает транзакции, соответствующие данному идентификатору документа и идентификатору элемента документа
	 *
	 * @param documentId идентификатор документа
	 * @param itemId     идентификатор элемента документа
	 * @return транзакции, соответствующие данному идентификатору документа
	 */
	@NotNull
	Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid itemId);

	/**
	 * Возвращает все транзакции, соответствующие данному набору документов
	 *
	 * @param documentIds набор документов
	 * @return транзакции, соответствующие данной коллекции документов
	 */
	Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds);

	/**
	 * Возвращает транзакции оплаты, соответствующие данному набору заказов
	 *
	 * @param orderIds коллекция идентификаторов заказов
	 * @return транзакции оплаты, соответствующие данной коллекции заказов
	 */
	Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds);

	/**
	 * Возвращает все транзакции, соответствующие списанию
	 *
	 * @param writeoffEvent списание
	 * @return транзакции, соответствующие данному списанию
	 */
	Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent writeoffEvent);

	/**
	 * коллекция транзакции сессии учета, для заданного ID сессии
	 *
	 * @param sessionId идентификатор сессии
	 * @return коллекция транзакции сессии учета
	 */
	Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId);

	/**
	 * Коллекция трнзакций данного класса сессии учета, для заданного ID сессии
	 *
	 * @return коллекция трнзакций сессии учета
	 */
	<T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> clazz, @NotNull Guid sessionId);

	/**
	 * Коллекция транзакций сессии учета, для заданной коллекции ID сессии
	 *
	 * @param sessionIds коллекция идентификаторов сессии
	 * @return коллекция транзакций сессии учета
	 */
	Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds);

	/**
	 * Коллекция транзакций сессии учета, для заданной коллекции ID сессий
	 *
	 * @param sessionIds коллекция идентификаторов сессий
	 * @return коллекция транзакций сессии учета
	 */
	<T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> clazz, Collection<Guid> sessionIds);

	/**
	 * Возвращает коллекцию транзакций, соответствующих данной инвентаризации.
	 *
	 * @param inventoryEvent инвентаризация
	 * @return коллекцию транзакций, соответствующих данной инвентаризации
	 */
	Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent inventoryEvent);

	/**
	 * Возвращает коллекцию транзакций с сотрудниками, соответствующие данной смене в отделе.
	 *
	 * @param scheduleItem смена в расписании отдела
	 * @return коллекция транзакций с сотрудниками, соответствующие данной смене в отделе
	 */
	Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem);

    /**
     * Возвращает коллекцию транзакций с сотрудниками, соответствующие коллекции смен в отделе.
     *
     * @param scheduleItemIds идентификаторы смен в расписании сотрудников
     * @return коллекция транзакций с сотрудниками, соответствующие данным сменам в отделе
     */
    @SuppressWarnings("unchecked")
    Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds);

	/**
	 * Возвращает коллекцию транзакций с сотрудниками, соответствующие данной записи учета смен в отделе.
	 *
	 * @param attendanceEntry запись учета смен сотрудников в отделе
	 * @return коллекция транзакций с сотрудниками, соответствующие данной записи учета смен в отделе
	 */
	Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry);

    /**
     * Возвращает коллекцию транзакций с сотрудниками, соответствующие записям учета смен в отделе.
     *
     * @param attendanceEntryIds записи учета смен сотрудников в отделе
     * @return коллекция транзакций с сотрудниками, соответствующие записям учета смен в отделе
     */
    @SuppressWarnings("unchecked")
    Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds);

	/**
	 * @param scheduledPayment запись расписания платежей
	 * @return коллекция платежных транзакций, соответствующих записи расписания.
	 */
	Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment scheduledPayment);

	/**
	 * @param dateTo дата, до которой нужно получить данные
	 * @param account
	 * @return сумма по всем транзакциям указанному счету
	 */
	BigDecimal getTotalSum(Date dateTo, Account account);

	/**
	 * @param dateTo дата, до которой нужно получить данные
	 * @param user
	 * @return сумма по всем транзакциям сотрудника {@code user} на всех счетах.
	 * @see #getTotalSum(Date, Account)
	 */
	BigDecimal getTotalSum(Date dateTo, User user);

	/**
	 * Account total up to dateTo; a null user means no filtering by user.
	 */
	BigDecimal getTotalSum(@NotNull Date dateTo, @NotNull Account account, @Nullable User user);

	/**
	 * Account total up to dateTo, with optional department and user filters; null means the filter
	 * is not applied.
	 */
	BigDecimal getTotalSum(@NotNull Date dateTo, @NotNull Account account, @Nullable Collection<DepartmentEntity> resprestaurants, @Nullable User user);

	/**
	 * Возвращает сумму баланса счета {@code account} по отделу {@code department} на {@code dateTo}.
	 *
	 * @param dateTo измерения до указанной даты
	 * @param account
	 * @param department отдел
	 * @return сумма баланса счета по отделу
	 */
	BigDecimal getTotalSum(@NotNull Date dateTo, @NotNull Account account, @Nullable DepartmentEntity department);

	/**
	 * Account total for one optional department and one optional user; null drops that filter.
	 */
	BigDecimal getTotalSum(@NotNull Date dateTo, @NotNull Account account, @Nullable DepartmentEntity department, @Nullable User user);

	/**
	 * @param dateTo дата, до которой нужно получить данные
	 * @param account
	 * @param department отделы
	 * @return сумма по всем транзакциям указанному счету и отделам
	 */
	BigDecimal getTotalSum(@NotNull Date dateTo, @NotNull Account account, @Nullable Collection<DepartmentEntity> department);

	/**
	 * @param dateTo дата
	 * @param product продукт
	 * @return сумма баланса для этого продукта на всех счетах
	 */
	BigDecimal getTotalSum(Date dateTo, Product product);

	/**
	 * Возвращает стоимость остатка {@code product} на {@code store} на дату {@code dateTo}.
	 *
	 * @param dateTo дата, на которую делается расчет
	 * @param store
	 * @param product продукт
	 * @return сумма баланса продукта на складе
	 */
	BigDecimal getTotalSum(Date dateTo, Store store, Product product);

	/**
	 * Возвращает стоимость остатка по паре склад + продукт на дату {@code dateTo}.
	 *
	 * @param dateTo дата, на которую делается расчет
	 * @param storeProductPair
	 */
	BigDecimal getTotalSum(Date dateTo, StoreProductPair storeProductPair);

	/**
	 * @param dateTo дата
	 * @param store склад
	 * @return количество всех продуктов на складе на {@code dateTo}, сгруппированное по продуктам
	 */
	AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateTo, Store store);

	/**
	 * @param date дата
	 * @return сумма баланса всех продуктов на всех счетах, сгруппированная по продуктам
	 */
	AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date date);

	/**
	 * Рассчитывает количественный остаток всех продуктов на дату {@code date} на всех складах, сгруппированный по продуктам
	 *
	 * @param date дата, для которой рассчитывается остаток
	 * @return остаток, сгруппированный по продукту
	 */
	AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date date);

	/**
	 * Stock quantity of one product at dateTo, grouped by store.
	 */
	AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateTo, Product product);

	/**
	 * @param dateTo дата
	 * @param store
	 * @return сумма баланса всех продуктов на складе, сгруппированная по продуктам
	 */
	AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateTo, Store store);

	/**
	 * Рассчитывает и возвращает оборот продуктов {@code products} на складе {@code store} до {@code dateTo}.
	 *
	 * @param products
	 * @param store
	 * @return оборот, сгруппированный по продуктам
	 */
	@NotNull
	AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateTo, @NotNull Store store, @NotNull Collection<Product> products);

	/**
	 * Turnover at the store up to dateTo for every product, not a given subset.
	 */
	@NotNull
	AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateTo, @NotNull Store store);

	/**
	 * Quantity per store and product pair at dateTo.
	 */
	AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateTo);

	/**
	 * Quantity per store and product pair at dateTo, limited to the given stores.
	 */
	AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateTo, Collection<Store> stores);

	/**
	 * Quantity per store and product pair at dateTo; a null stores or products argument leaves
	 * that dimension unfiltered.
	 */
	AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateTo, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

	/**
	 * Рассчитывает и возвращает остаток продукта {@code product} на дату {@code dateTo} на всех складах, сгруппированный по складам.
	 */
	AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateTo, Product product);

	/**
	 * Возвращает количественный остаток по паре склад + продукт на дату {@code dateTo}.
	 *
	 * @param dateTo дата, для которой рассчитывается остаток
	 * @param storeProductPair
	 * @return количественный остаток
	 */
	BigDecimal getTotalAmount(Date dateTo, StoreProductPair storeProductPair);

	/**
	 * Возвращает количественный остаток продукта {@code product} на складе {@code store} на дату {@code dateTo}.
	 *
	 * @param dateTo дата, для которой рассчитывается остаток
	 * @param store
	 * @param product продукт
	 * @return количественный остаток продукта
	 */
	BigDecimal getTotalAmount(Date dateTo, Store store, Product product);

	/**
	 * Рассчитывает остаток конкретного продукта {@code product} на всех складах на дату {@code date}.
	 *
	 * @param date дата, для которой рассчитывается остаток
	 * @param product продукт
	 * @return количественный остаток по всем складам, сгруппированный и просуммированный по {@code product}
	 */
	BigDecimal getTotalAmount(Date date, Product product);

	/**
	 * Value per store and product pair at the given date.
	 */
	AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date date);

	/**
	 * Возвращает стоимость всех остатков от заданных складов и заданных продуктов.
	 *
	 * @param date
	 * @param stores
	 * @param products
	 * @return
	 */
	AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

	/**
	 * На дату {@code date} вернуть все пары склад + продукт и их детальные показатели.
	 *
	 * @param date
	 * @param stores
	 * @param products
	 * @return
	 */
	AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products);

	/**
	 * Возвращает балансы в разрезе счетов и контрагентов на дату {@code date}.
	 */
	AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date date);

	/**
	 * Balance per account, department and counteragent key at the given date.
	 */
	AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date date);

	/**
	 * Same key as the one-argument form, with optional filters; null leaves that dimension
	 * unfiltered.
	 */
	AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateTo, @Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> users);

	/**
	 * Возвращает балансы в разрезе счетов и контрагентов на дату {@code dateTo} по отделам {@code departments}.
	 */
	AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateTo, @Nullable Collection<DepartmentEntity> departments);

	/**
	 * Возвращает балансы счета в разрезе пользователей
	 *
	 * @param date    дата измерения
	 * @param account счет
	 * @return мапа пользователей и их балансов по счету {@code account} на дату {@code date}
	 */
	AmountMap<User, BigDecimal> getTotalGroupedSum(Date date, Account account);

	/**
	 * Balance of one user at the given date, grouped by account.
	 */
	AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date, User user);

	/**
	 * Balance of every account at the given date.
	 */
	AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date);

	/**
	 * Balances at the given date, limited to the given accounts.
	 */
	AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date, Collection<Account> accounts);

    /**
     * Вычисляет оборот по счёту с группировкой по нужным полям.
     *
     * @param dateFrom   дата начала действия фильтра
     * @param dateTo     дата окончания действия фильтра
     * @param groupFields набор полей, по которым происходит группировка
     * @param valueField поле, по которому считается оборот
     * @param filters    набор сущностей для фильтрации транзакций по полям группировки
     * @param <TValue> тип, к которому приводится валью, полученное из {@link ValueField}
     * @return мапу, в которой перечислены полученные значения
     */
    @NotNull
    <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom,
																 @NotNull Date dateTo,
																 @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
																 @NotNull Collection<GroupField> groupFields,
																 @NotNull ValueField valueField);

	/**
	 * Balances at dateTo for each account, limited to the given departments.
	 */
	AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateTo, @NotNull Collection<DepartmentEntity> departments);

	/**
	 * Balances at dateTo, grouped by user.
	 */
	AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateTo);

	/**
	 * Возвращает DAO для транзакций, у которых не заполнены связанные сущности
	 */
	TransactionsDao getLazyDao();

    /**
     * Ищет транзакции по агенту из параметра, в периоде from..to
     *
     * @param clazz тип искомой транзакции
     * @param user агент, для которого ищем транзакции
     * @param from начало периода
     * @param to конец периода
     * @return список найденных транзакций
     */
    <T extends AccountingTransaction> List<T> searchTransactions(@NotNull Class<T> clazz, @NotNull User user, Date from, Date to);

    /**
	 * Удаление всех заданных транзакций.
	 *
	 * @param transactions заданные транзакции
	 * @return число удалённых транзакций
	 */
	int deleteAll(Collection<? extends AccountingTransaction> transactions);

	/**
	 * Удаление всех транзакций заданного типа, связанных со счётом, в указанном периоде.
	 *
	 * @param account счёт, с которым должна быть связана транзакция
	 * @param period период возникновения транзакции
	 * @param transactionType тип удаляемых транзакций
	 * @return число удалённых транзакций
	 */
	int deleteTransactionsOfType(Account account, IntervalCriteria<java.util.Date> period, TransactionType transactionType);
}
