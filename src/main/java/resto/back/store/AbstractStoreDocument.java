/*
 * Base for store documents whose items are products with amounts. It fills the list record with
 * the total item amount and a summary, and derives departments from the stores a subclass reports.
 * It duplicates a document while remapping its stores through the shared StoresMapping entity, and
 * it rounds item amounts before every save. Helpers find and delete the accounting transactions
 * and product writeoff events of a document, either all of them or only those whose documentItemId
 * belongs to given items; writeoff events are undone before deletion.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.back.store.dao.StoreEventsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.Aggregator;
import resto.utils.DecimalUtils;
import resto.utils.Functions;

/**
 * Базовый класс для складских документов.
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractStoreDocument<TItem extends Entity & ProductDocumentItem>
		extends ProcessableDocument<TItem> {

	protected AbstractStoreDocument() {
		super();
	}

	protected AbstractStoreDocument(@NotNull String documentNumber, @NotNull Date dateIncoming) {
		super(documentNumber, dateIncoming);
	}

	@Override
	public AccountingDocumentListRecord createRecord() {
		AccountingDocumentListRecord record = new AccountingDocumentListRecord();
		record.copyFrom(super.createRecord());
		// Sums every item's amount through FUNCTION_AMOUNT and the SUM aggregator; amounts 1.5 and
		// 2 give 3.5.
		record.setAmount((BigDecimal) Functions.aggregate(Lists.transform(getItems(),
				AbstractProductDocumentItem.FUNCTION_AMOUNT), (Aggregator) Functions.SUM));
		// getCommentItems returns all items here, and subclasses can override it to narrow the
		// summary.
		record.setDocumentSummaryFromItems(getCommentItems());
		return record;
	}

	/**
	 * Дублировать документа с учетом новых складов
	 *
	 * @param storesMapping соответствие складов в виде (old => new), если null или mapping пуст, вернутся праметры старого документа
	 */
	public AbstractStoreDocument<TItem> duplicateAndUpdateStores(Map<Store, Store> storesMapping) {
		// The duplicate keeps this document's number.
		AbstractStoreDocument<TItem> duplicate = (AbstractStoreDocument<TItem>) duplicate(getDocumentNumber());

		// The stores mapping is loaded and updated only when at least one old-to-new pair is
		// given; otherwise the duplicate keeps the original stores.
		if (duplicate != null && storesMapping != null && !storesMapping.isEmpty()) {
			StoresMapping mapping = getStoresMapping();
			// The given pairs are merged into the loaded mapping before the duplicate's stores are
			// rewritten through it.
			mapping.updateMapping(storesMapping);

			duplicate.updateStores(mapping);
		}
		return duplicate;
	}

	/**
	 * Возвращает все счета документа, которые являеются Store.
	 */
	@NotNull
	public abstract Set<Store> getAllStores();

	/**
	 * Возвращается все отделы, к которым привязаны все счета, являющиеся складом.
	 * Результат аналогичен коллекции {@code getAllStores()}, приведенной к
	 * коллекции отделов.
	 *
	 * @return все отделы, к которым привязаны все счета, являющиеся складом
	 */
	@Override
	@NotNull
	public Set<DepartmentEntity> getDepartments() {
		final Set<DepartmentEntity> departments = Sets.newHashSet();
		// The result is a set, so stores that share a department add that department only once.
		for (Store store : getAllStores()) {
			departments.add(store.getDepartment());
		}
		return departments;
	}

	/**
	 * Does nothing by default, so duplicates of subclasses that don't override it keep their
	 * stores.
	 */
	protected void updateStores(StoresMapping storesMapping) {
	}

	protected StoresMapping getStoresMapping() {
		StoresMapping storesMapping;
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// Uses the first StoresMapping found. When none exists, one is created with a fresh Guid
		// and saved, so this getter can write to the database.
		Collection<StoresMapping> storesMappings = em.getAll(StoresMapping.class);
		if (storesMappings.isEmpty()) {
			storesMapping = new StoresMapping(Guid.next());
			storesMapping.save();
		} else {
			storesMapping = storesMappings.iterator().next();
		}
		return storesMapping;
	}

	protected List<TItem> getCommentItems() {
		return getItems();
	}

	/**
	 * Возвращает не {@code null} коллекцию отделов, возвращаемых {@link
	 * #nullSafeGetDepartment(Account) nullSafeGetDepartment(Account)} для указанных счетов.
	 *
	 * @param accounts счета
	 * @return набор отделов
	 */
	protected static Set<DepartmentEntity> nullSafeGetDepartments(Account... accounts) {
		final HashSet<DepartmentEntity> departments = new HashSet<DepartmentEntity>();
		for (Account account : accounts) {
			final DepartmentEntity department = nullSafeGetDepartment(account);
			// Null accounts and accounts that are not stores contribute nothing, so an argument
			// list of only nulls yields an empty set.
			if (department != null) departments.add(department);
		}
		return departments;
	}

	@Nullable
	private static DepartmentEntity nullSafeGetDepartment(Account account) {
		return account != null && account.isStore() ? ((Store) account).getDepartment() : null;
	}

	/**
	 * Clips the array in place: a store account whose department is not in the set becomes null.
	 * For example, stores in departments D1 and D2 with the set {D1} leave only the D1 store. Null
	 * and non-store entries stay as they are.
	 */
	protected static <T extends Account> void nullSafeClip(Set<DepartmentEntity> departments, T[] accounts) {
		for (int i = 0; i < accounts.length; i++) {
			final Account account = accounts[i];
			if (account != null && account.isStore() && !departments.contains(((Store) account).getDepartment())) {
				accounts[i] = null;
			}
		}
	}

	@Override
	protected void processSaveOrUpdate() {
		// Rounding runs first so that the saved amounts are the rounded ones.
		roundItems();
		super.processSaveOrUpdate();
	}

	protected Collection<AccountingTransaction> getTransactionsByItems(Collection<TItem> items) {
		final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
		// All of the document's transactions are loaded and then filtered in memory by
		// documentItemId against the ids of the given items.
		final Collection<AccountingTransaction> documentTransactions = transactionsDao.getByDocument(this);

		final Set<Guid> itemIds = getItemIds(items);

		final Collection<AccountingTransaction> transactions = new ArrayList<>();
		for (AccountingTransaction transaction : documentTransactions) {
			if (itemIds.contains(transaction.getDocumentItemId())) {
				transactions.add(transaction);
			}
		}

		return transactions;
	}

	protected void removeItemsAccountingTransactions(Collection<TItem> itemsToUnprocess) {
		Collection<AccountingTransaction> transactionsToDelete = getTransactionsByItems(itemsToUnprocess);
		if (!transactionsToDelete.isEmpty()) {
			EntityManager em = RestoServiceLocator.get(EntityManager.class);
			em.deleteAll(transactionsToDelete);
		}
	}

	protected void removeDocumentAccountingTransactions() {
		TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
		final Collection<AccountingTransaction> transactionsToDelete = transactionsDao.getByDocument(this);

		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		em.deleteAll(transactionsToDelete);
	}

	protected void removeDocumentWriteoffEvents() {
		final StoreEventsDao dao = RestoServiceLocator.get(StoreEventsDao.class);
		final Collection<ProductWriteoffEvent> writeoffEvents = dao.getWriteoffEvents(this);
		// Each event is undone before it is deleted, and the loop walks a copy of the DAO's
		// collection.
		for (ProductWriteoffEvent writeoffEvent : Lists.newArrayList(writeoffEvents)) {
			writeoffEvent.undoProcess();
			writeoffEvent.delete();
		}
	}

	protected Collection<ProductWriteoffEvent> getWriteoffEventsByItemIds(Collection<TItem> items) {
		final StoreEventsDao dao = RestoServiceLocator.get(StoreEventsDao.class);
		final Collection<ProductWriteoffEvent> documentEvents = dao.getWriteoffEvents(this);

		final Set<Guid> itemsIds = getItemIds(items);

		// Applies the same in-memory filter as getTransactionsByItems to writeoff events.
		Collection<ProductWriteoffEvent> eventsToDelete = Lists.newArrayListWithExpectedSize(documentEvents.size());
		for (ProductWriteoffEvent event : documentEvents) {
			if (itemsIds.contains(event.getDocumentItemId())) {
				eventsToDelete.add(event);
			}
		}

		return eventsToDelete;
	}

	protected void removeItemsWriteoffs(Collection<TItem> itemsToUnprocess) {

		Collection<ProductWriteoffEvent> eventsToDelete = getWriteoffEventsByItemIds(itemsToUnprocess);

		// All matched events are undone first and then deleted in one batch; when nothing matches,
		// the entity manager is not touched.
		if (!eventsToDelete.isEmpty()) {
			for (ProductWriteoffEvent event : eventsToDelete) {
				event.undoProcess();
			}

			EntityManager em = RestoServiceLocator.get(EntityManager.class);
			em.deleteAll(eventsToDelete);
		}
	}

	protected void roundItems() {
		for (TItem item : getItems()) {
			roundItem(item);
		}
	}

	protected void roundItem(TItem item) {
		BigDecimal amount = item.getAmount();
		// The item's amount is replaced by its value rounded with the amount strategy.
		item.setAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount));
	}

	@Nullable
	public TItem getItemByNum(int num) {
		// Linear search for the first item with the given num; returns null when no item has it.
		return getItems().stream().filter(item -> item.getNum() == num).findFirst().orElse(null);
	}
}
