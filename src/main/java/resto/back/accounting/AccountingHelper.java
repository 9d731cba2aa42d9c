package resto.back.accounting;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PenaltyOrBonusInfo;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntity;
import resto.index.IntervalCriteria;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Static helpers for accounts and transactions; every method looks up its EntityManager or DAO
 * through RestoServiceLocator on each call.
 */
public class AccountingHelper {
	private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
	 * Возвращает счёта, принадлежащие группам из переданного списка
	 */
	public static Set<Account> getAccountsByGroups(Set<AccountTypeGroup> groups) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// Works on a copy of all non-deleted accounts, keeping those whose type group is in the
		// given set; an empty set gives an empty result.
		return Sets.newHashSet(Iterables.filter(em.getAllNotDeletedCopy(Account.class), Predicates.compose(Predicates.in(groups), Account.FUNCTION_TYPE_GROUP)));
	}
	
	
	/**
	 * Обновляет/перемещает переданную (oldTransaction) существующую транзакцию по записи из проводки.
	 * <p>Обычно обновление транзакции производится в пределах данного заведения, т.ч. после обновления
	 * она сохраняется с тем же ID.</p>
	 * <p>Если происходит перемещение транзакции в другой сервис (т.е. изменяется {@link AccountingTransaction#getDepartment()}), 
	 * то транзакция раздваивается, т.е. старая помечается как удалённая, а новая получает новый идент и сохраняется;
	 * из документов закрытия сессии удаляются позиции, ссылающиеся на старую транзакцию.</p>
	 * @param oldTransaction транзакция которую надо обновить/переместить по состоянию проводки.
	 * @return Обновлённая/перемещённая (старая или новая) транзакция.
	 */
	@NotNull
	public static AccountingTransaction updateTransaction(@NotNull AccountRegisterRecord record, AccountingTransaction oldTransaction) {
		final DepartmentEntity oldDepartment = oldTransaction.getDepartment();
		final DepartmentEntity newDepartment = record.getDepartment();

		// Penalty and bonus transactions are checked before any department move, so they never
		// take the delete-and-clone path below, even when the department changes.
		if (oldTransaction instanceof PenaltyOrBonusTransaction) {
			PenaltyOrBonusTransaction penaltyOrBonusTransaction = (PenaltyOrBonusTransaction) oldTransaction;
			penaltyOrBonusTransaction.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
			@SuppressWarnings("unchecked")
			Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result = 
					EmployeeHelper.updatePenaltyOrBonusTransactionByRecord(penaltyOrBonusTransaction, record, false);
			// Throws NullPointerException if the employee helper returns no updated transaction.
			return Objects.requireNonNull(result.getSecond());
		} else if (oldDepartment != null && !oldDepartment.equals(newDepartment)) {
			// Пересоздание транзакции в другом заведении
			final Guid oldId = oldTransaction.getId();
			// The department is part of where a transaction lives, so a move gets a new id rather
			// than reusing the old one.
			final Guid newId = Guid.next();
			if(LOG.isDebugEnabled()){
				LOG.debug(String.format("Moving transaction %s (assigning new id %s) from department %s to %s",
						oldTransaction, newId, oldDepartment, newDepartment));
			}
			// The clone must be made before record.updateTransaction, so the old transaction keeps
			// its old department and can still be deleted there.
			AccountingTransaction newTransaction = oldTransaction.deepClone(newId);
			record.updateTransaction(newTransaction);
			
			// Order matters: delete in the old department first, then save the copy under the new
			// id.
			oldTransaction.delete(); // не забыть удалить в старом заведении
			newTransaction.save(); // и создать в новом
			
			// Items that still reference oldId would point at a deleted transaction, so they are
			// removed by the old id.
			deleteClosedSessionDocumentItems(oldId);
			
			return newTransaction;
		} else {
			// Обновление транзакции (тот же идентификатор, в том же заведении)
			record.updateTransaction(oldTransaction);
			
			return oldTransaction;
		}
	}

    /**
     * Returns true only when the department was actually changed; global transactions (null
     * department) and moves to the same department are refused with false.
     */
    public static boolean moveTransactionToDepartment(@NotNull AccountingTransaction transaction, @Nullable DepartmentEntity newDepartment, boolean saveOriginDepartment) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        DepartmentEntity transactionDepartment = transaction.getDepartment();
        if (transactionDepartment == null) {
            LOG.warn.format("Ignoring attempt to move global (Chain) transaction %s to %s", transaction, newDepartment);
            return false;
        }

        if (transactionDepartment.equals(newDepartment)) {
            return false;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Moving transaction %s from department %s to %s (%s). Deletion WILL be replicated to RMS.", transaction, transaction.getDepartment(), newDepartment, saveOriginDepartment ? "backing up origin" : "resetting origin"));
        }

        // The deletion marker is written under the old department id, so the old department sees
        // the transaction as deleted.
        DeletedEntity deletedEntity = new DeletedEntity(transaction, transactionDepartment.getId());
        em.save(deletedEntity);

        // With saveOriginDepartment the previous department is kept as origin; otherwise the
        // origin is cleared.
        if (saveOriginDepartment) {
            transaction.setDepartmentWithBackup(newDepartment); // чтобы origin заполнить
        } else {
            transaction.setDepartment(newDepartment);
            transaction.setOriginDepartment(null);
        }

        return true;
    }
	/**
	 * Удаляет из всех существующих в текущий период документов закрытия сессии все позиции, 
	 * ссылающиеся на переданную транзакцию.
	 */
	protected static void deleteClosedSessionDocumentItems(Guid transactionId) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);

		IntervalCriteria<Date> insidePeriod = em.getCurrentPeriod(true);

		// смотрим во всех документах за текущий период 
		DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
		// Only documents inside the current period are searched, so items in documents outside it
		// are left alone.
		Collection<ClosedSessionDocument> closeSessionDocuments = documentsDao.getDocumentsReadOnly(ClosedSessionDocument.class, insidePeriod);
		for(ClosedSessionDocument document: closeSessionDocuments){
			// проверяем содержит ли документ удаляемую транзакцию 
			List<Guid> itemsToDelete = new ArrayList<Guid>();
			for(ClosedSessionDocumentItem item: document.getItems()){
				// Throws NullPointerException for any item whose transaction id is null.
				if(item.getTransactionId().equals(transactionId)){
					itemsToDelete.add(item.getId());
					LOG.warn.format("Deleting item referencing transaction %s from %s: %s", transactionId, document, item);
				}
			}
			// если да, удаляем позиции и пересохраняем документ
			if(!itemsToDelete.isEmpty()){
				// The documents were loaded read-only, so a deep copy is edited and saved, keeping
				// the document's current status.
				ClosedSessionDocument copy = XMLConverter.INSTANCE.deepClone(document, false);
				copy.getModifiableItems().removeIf(i-> itemsToDelete.contains(i.getId()));
				copy.saveWithStatus(copy.getStatus());
			}

		}
	}
}
