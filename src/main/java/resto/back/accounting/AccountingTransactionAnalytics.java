/*
 * Holds the analytic dimensions of an accounting transaction: an account, plus an optional
 * counteragent and an optional product. Hibernate maps it as an embeddable and as a mapped
 * superclass, reading its fields directly. AccountingTransactionPart extends it to add an amount.
 * Equality, hashing and the text form are all built from the same three references.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

@Embeddable
@MappedSuperclass
@AccessType("field")
public class AccountingTransactionAnalytics {
    /**
	 * Счет учета
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Account account;
	
	/**
	 * Контрагент
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@Nullable
	private User counteragent;
	
	/**
	 * Товар
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@Nullable
	private Product product;

    /**
     * No-argument constructor for Hibernate to create the embeddable before filling its fields.
     */
    protected AccountingTransactionAnalytics() {
    }

	public AccountingTransactionAnalytics(Account account, @Nullable User counteragent, @Nullable Product product) {
		this.account		= account;
		this.counteragent	= counteragent;
		this.product		= product;
	}
	
	/**
	 * Copy constructor: the new object shares the same account, counteragent and product
	 * references, not copies of them.
	 */
	public AccountingTransactionAnalytics(AccountingTransactionAnalytics ta) {
		this(ta.account, ta.counteragent, ta.product);
	}

    public AccountingTransactionAnalytics(Account account) {
        this(account, null, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable User counteragent) {
        this(account, counteragent, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable Product product) {
        this(account, null, product);
    }

	public Account getAccount() {
		return account;
	}
	
	/**
	 * Setters are protected, so outside code gives the dimensions through a constructor.
	 */
	protected void setAccount(Account account) {
		this.account = account;
	}

	@Nullable
	public User getCounteragent() {
		return counteragent;
	}
	
	protected void setCounteragent(@Nullable User counteragent) {
		this.counteragent = counteragent;
	}

	@Nullable
	public Product getProduct() {
		return product;
	}

	protected void setProduct(@Nullable Product product) {
		this.product = product;
	}

	/**
	 * Returns a pair only when the account is a Store and a product is set; otherwise returns
	 * null, so account-only or counteragent-only analytics give no store pair.
	 */
	@Nullable
	public StoreProductPair getStoreProductPair() {
		if (account instanceof Store && product != null) {
			return new StoreProductPair((Store) account, product);
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Guava Objects.equal treats two nulls as equal, so analytics with only an account match
		// when their accounts match.
		if (this == o) return true;
		if (!(o instanceof AccountingTransactionAnalytics)) return false;
		AccountingTransactionAnalytics that = (AccountingTransactionAnalytics) o;
		return Objects.equal(account, that.account) &&
				Objects.equal(counteragent, that.counteragent) &&
				Objects.equal(product, that.product);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(account, counteragent, product);
	}

	@Override
	public String toString() {
		// Writes the product, then the counteragent, then the account in brackets, leaving out
		// null parts; with product "Milk", no counteragent and account "Main" the result is "Milk
		// [Main]".
		StringBuilder sb = new StringBuilder();

		if (product != null) {
			sb.append(product.getName()).append(' ');
		}
		if (counteragent != null) {
			sb.append(counteragent.getName()).append(' ');
		}
		if (account != null) {
			sb.append('[').append(account.getName()).append(']');
		}

		return sb.toString();
	}
}
