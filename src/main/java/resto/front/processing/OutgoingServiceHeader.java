/*
 * Grouping key for outgoing-service documents: two headers match, in this class's part of equality
 * and hashing, only when default revenue account and session id are equal. Every other field is
 * payload copied onto a new document and has no effect on which document an event lands in. Date
 * fields are stored and read through DateUtils.copyDate. A second constructor rebuilds a header
 * from an existing document so stored documents can be matched against headers made from events.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.services.OutgoingService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateUtils;

public class OutgoingServiceHeader extends DocumentHeader {
	// Дата договора
	private Date contractDate;
	// Аккаунт дохода по-умолчанию
	private Account defaultAccount;
	// Поставщик
	private User supplier;
	// Номер Документа
	private String docNumber;
	// Дата оплаты
	private Date dueDate;
	// Подотчет на сотрудника
	private User employeePassToAccount;
	// Дата документа
	private Date incomingDate;
	// Входящий номер Документа
	private String incomingDocumentNumber;
	// Комментарий
	private String comment;
	// Id заказа
	private Guid orderId;
	// Отдел
	private DepartmentEntity department;

	public OutgoingServiceHeader(@NotNull DateTime dateIncoming, @Nullable Conception conception, Guid sessionId, Account defaultAccount, Date incomingDate, Guid orderId, DepartmentEntity department) {
		super(dateIncoming, conception, sessionId);
		// A null account is replaced by the cafe's cash registers account, so a header built with
		// null and one built with that account group together.
		this.defaultAccount = defaultAccount != null ? defaultAccount : CafeSetup.getCafe().getAccounts().getCashRegistersAccount();
		this.incomingDate = DateUtils.copyDate(incomingDate);
		this.orderId = orderId;
		this.department = department;
	}

	/**
	 * Only constructor fields are read from the document; supplier, numbers, comment, contract and
	 * due dates stay null on the rebuilt header.
	 */
	public OutgoingServiceHeader(@NotNull OutgoingService doc) {
		this(doc.getDateTimeIncoming(), doc.getConception(), doc.getSessionId(),
				doc.getRevenueAccount(), doc.getIncomingDate(), doc.getOrderId(), doc.getDepartment());
	}

	@Override
	protected @NotNull List<Object> getHashKeys() {
		// Same two values that specificEquals compares, so equal headers hash alike.
		return Arrays.asList(getDefaultAccount(), getSessionId());
	}

	@Override
	protected boolean specificEquals(Object key) {
		if (!(key instanceof OutgoingServiceHeader)) return false;
		OutgoingServiceHeader pKey = (OutgoingServiceHeader) key;
		// Objects.equal treats two nulls as equal, so headers with null session ids group by
		// account alone.
		return Objects.equal(defaultAccount, pKey.defaultAccount) &&
				Objects.equal(getSessionId(), pKey.getSessionId());
	}

	public Date getContractDate() {
		return contractDate;
	}

	public void setContractDate(Date contractDate) {
		this.contractDate = DateUtils.copyDate(contractDate);
	}

	public Account getDefaultAccount() {
		return defaultAccount;
	}

	/**
	 * No null fallback here, unlike the constructor; changing this on a header already used as a
	 * hash key changes its hash.
	 */
	public void setDefaultAccount(Account defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public User getSupplier() {
		return supplier;
	}

	public void setSupplier(User supplier) {
		this.supplier = supplier;
	}

	public String getDocNumber() {
		return docNumber;
	}

	public void setDocNumber(String docNumber) {
		this.docNumber = docNumber;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = DateUtils.copyDate(dueDate);
	}

	public User getEmployeePassToAccount() {
		return employeePassToAccount;
	}

	public void setEmployeePassToAccount(User employeePassToAccount) {
		this.employeePassToAccount = employeePassToAccount;
	}

	public Date getIncomingDate() {
		return incomingDate;
	}

	public void setIncomingDate(Date incomingDate) {
		this.incomingDate = DateUtils.copyDate(incomingDate);
	}

	public String getIncomingDocumentNumber() {
		return incomingDocumentNumber;
	}

	public void setIncomingDocumentNumber(String incomingDocumentNumber) {
		this.incomingDocumentNumber = incomingDocumentNumber;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Guid getOrderId() {
		return orderId;
	}

	public void setOrderId(Guid orderId) {
		this.orderId = orderId;
	}

	public DepartmentEntity getDepartment() {
		return department;
	}
}
