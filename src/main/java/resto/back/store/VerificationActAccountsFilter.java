/*
 * A value holder that selects the accounts a verification act checks, either as an explicit
 * account list or as all liabilities accounts. Equality, hashing and toString all cover both
 * fields.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClassEntityField;

/**
 * Фильтр, определяющий список счетов, в которых производится проверка.
 * Задаётся или явным указанием счетов в {@link #accountList},
 * или проверкой всех обязательств ({@link #useAllLiabilitiesAccounts}).
 */
@DataClassEntityField
public class VerificationActAccountsFilter {

	/** Список счетов для проверки */
	@Nullable
	private List<Account> accountList;
	/** Флаг, проверять все обязательства или нет */
	private boolean useAllLiabilitiesAccounts = false;

	@Nullable
	public List<Account> getAccountList() {
		return accountList;
	}

	public void setAccountList(@Nullable List<Account> accountList) {
		this.accountList = accountList;
	}

	public boolean isUseAllLiabilitiesAccounts() {
		return useAllLiabilitiesAccounts;
	}

	public void setUseAllLiabilitiesAccounts(boolean useAllLiabilitiesAccounts) {
		this.useAllLiabilitiesAccounts = useAllLiabilitiesAccounts;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass, so an instance never equals a subclass instance.
		if (o == null || getClass() != o.getClass()) return false;
		final VerificationActAccountsFilter that = (VerificationActAccountsFilter) o;
		// The list comparison follows List.equals, so it is order-sensitive, and two null lists
		// count as equal.
		return useAllLiabilitiesAccounts == that.useAllLiabilitiesAccounts &&
				Objects.equals(accountList, that.accountList);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountList, useAllLiabilitiesAccounts);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("accountList", accountList)
				.add("useAllLiabilitiesAccounts", useAllLiabilitiesAccounts)
				.toString();
	}
}
