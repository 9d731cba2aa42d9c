/*
 * Persisted accounting entry that records the balance of an account, counteragent and department
 * as of dateTo, with an amount and a sum. The constructor passes a fresh Guid and these values to
 * AbstractTransactionUnion, leaves the other reference slots null and sets the trailing Decimal to
 * zero. dateTo is stored through a custom Hibernate LocalDate type, and it is indexed together
 * with department as the clustered key.
 */
package resto.back.accounting;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Балансовые проводки.
 */
@DataClass(convert = false)
@TableIndexes(inheritIndexes = false, value = {
		@TableIndex(clustered = true, columnNames = {"dateTo", "department"})
})
@Entity
@AccessType("field")
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class ATransactionBalance extends AbstractTransactionUnion {
	// The string must match the field name dateTo so that typed queries on this property resolve.
	public final static ComparableProperty<LocalDate> DATE_TO = new ComparableProperty<>("dateTo");

	@Type(type = "resto.db.hibernate.type.LocalDateType")
	@NotNull
	@org.jetbrains.annotations.NotNull
	private LocalDate dateTo;

	@ConstructorWithoutArgs
	protected ATransactionBalance() {
		// Used by the persistence layer only; dateTo stays null until the stored row fills it.
		dateTo = null;
	}

	/**
	 * @param dateTo - дата, на которую приходится приоходное сальдо
	 * @param account - счет
	 * @param counteragent - контрагент
	 * @param department - подразделение прихода
	 * @param amount - количество
	 * @param sum - сумма
	 */
	public ATransactionBalance(@org.jetbrains.annotations.NotNull LocalDate dateTo,
							   @org.jetbrains.annotations.NotNull Account account,
							   @Nullable final User counteragent,
							   @org.jetbrains.annotations.NotNull final DepartmentEntity department,
							   @org.jetbrains.annotations.NotNull Decimal amount,
							   @org.jetbrains.annotations.NotNull Decimal sum) {
		// The same counteragent fills both consecutive counteragent slots, and each entry gets a
		// new id from Guid.next().
		super(
				Guid.next(),
				account,
				counteragent,
				counteragent,
				null,
				null,
				department,
				null,
				null,
				amount,
				sum,
				Decimal.ZERO);
		this.dateTo = dateTo;
	}

	@Override
	public String toStringOverride() {
		// Appends the ISO date and the sum to the default text, e.g. "… 2012-01-12 150".
		return String.format("%s %s %s", resto.db.Entity.defaultToString(this), DateTimeFormatter.ISO_LOCAL_DATE.format(dateTo), sum);
	}
}
