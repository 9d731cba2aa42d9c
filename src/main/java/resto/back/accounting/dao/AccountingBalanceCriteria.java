/*
 * Splits a date interval for an accounting balance query into three lists of parts: a rollup point
 * read from stored ATransactionBalance rows, a month-aligned range answered from precomputed
 * monthly sums, and leftover ranges answered from raw transactions. The constructor does all the
 * work at creation, querying through HibernateSession for the nearest rollup dates, so create must
 * run where a session is available; the getters only return the fixed lists. Each part is a
 * CriteriaPart whose negate flag makes execute flip the sign of whatever the caller's select
 * function returns for that part's date range.
 */
package resto.back.accounting.dao;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.ATransactionBalance;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Fixed after construction: every list field is an empty list, a singleton or an unmodifiable
 * list, and the caller combines the results of all three lists to get the figure for
 * sourceDateCriteria.
 */
public class AccountingBalanceCriteria {
	/**
	 * When false, only rollups on or before the target date are looked up, so negateTurnover stays
	 * false and no part is ever negated.
	 */
	private final boolean allowNegativeCriterias;
	@NotNull
	private final IntervalCriteria<Date> sourceDateCriteria;
	@NotNull
	private final List<CriteriaPart> balanceParts;
	@NotNull
	private final List<CriteriaPart> sumParts;
	@NotNull
	private final List<CriteriaPart> rawParts;

	private AccountingBalanceCriteria(boolean mayUsePrecomputedSums, boolean allowNegativeCriterias, @NotNull IntervalCriteria<Date> sourceDateCriteria) {
		this.allowNegativeCriterias = allowNegativeCriterias;
		this.sourceDateCriteria = sourceDateCriteria;

		// Rollups and precomputed month sums are taken only before the first day of this month;
		// any round-month range from that day on is moved into the raw parts further down.
		LocalDate periodStartMonth = DateUtils.toLocalDate(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate()).withDayOfMonth(1);

		// Для упрощения далее подразумевается, что dateFrom - левая граница шире (меньше), чем dateTo - правая (больше)
		IntervalCriteria<Date> turnoverDateCriteria;
		boolean negateTurnover;
		// Only an interval reaching back to DateUtils.MIN_DATE, a cumulative balance up to
		// getTo(), can be replaced by a stored balance at one date plus a turnover correction.
		if (IntervalCriteria.contains(sourceDateCriteria, DateUtils.MIN_DATE) && mayUsePrecomputedSums) {
			// Ищем ближайший rollup'ный период
			LocalDate targetDate = DateUtils.toLocalDate(sourceDateCriteria.getTo());

			// Epoch days make the distance to each rollup a plain day difference.
			long targetEpochDay = targetDate.toEpochDay();
			LocalDate rollupDatePrev = (LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
					.add(ATransactionBalance.DATE_TO.lessOrEquals(targetDate))
					.add(ATransactionBalance.DATE_TO.lessOrEquals(periodStartMonth))
					.setProjection(ATransactionBalance.DATE_TO.max())
					.uniqueResult();
			LocalDate rollupDateNext = !allowNegativeCriterias ? null : (LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
					.add(ATransactionBalance.DATE_TO.greaterThan(targetDate))
					.add(ATransactionBalance.DATE_TO.lessOrEquals(periodStartMonth))
					.setProjection(ATransactionBalance.DATE_TO.min())
					.uniqueResult();

			// The closer rollup wins, with ties going to the earlier one: for target day 100, prev
			// 95 and next 105 are both 5 days away and prev is used; with prev 90 and next 105,
			// next is 5 days away against 10, so next is used.
			if (rollupDatePrev == null && rollupDateNext == null) {
				// ничего из rollup`ов не нашли - грузим по исходному периоду
				this.balanceParts = Collections.emptyList();
				turnoverDateCriteria = sourceDateCriteria;
				negateTurnover = false;
			} else if (rollupDatePrev != null && (rollupDateNext == null || rollupDateNext.toEpochDay() - targetEpochDay >= targetEpochDay - rollupDatePrev.toEpochDay())) {
				// prev является ближайшей либо next не существует либо next в том же количестве дней, что и prev
				if (rollupDateNext != null && targetEpochDay - rollupDatePrev.toEpochDay() > rollupDateNext.toEpochDay() - targetEpochDay) {
					throw new IllegalStateException(String.format("Unexpected state: failed to choose which date is closer to %s: %s or %s (periodStartMonth = %s)", targetDate, rollupDatePrev, rollupDateNext, periodStartMonth));
				}
				// Balance stored at rollupDatePrev plus the turnover from that date onward within
				// the source range gives the balance at the target.
				this.balanceParts = Collections.singletonList(new CriteriaPart(false, IntervalCriteria.point(DateUtils.toDate(rollupDatePrev))));
				// Грузим за сумму от ближайшей рассчитанной даты до диапазона
				turnoverDateCriteria = IntervalCriteria.intersection(sourceDateCriteria, IntervalCriteria.greaterOrEqualsThan(DateUtils.toDate(rollupDatePrev)));
				negateTurnover = false;
			} else {
				// next является ближайшей (либо prev не существует)
				this.balanceParts = Collections.singletonList(new CriteriaPart(false, IntervalCriteria.point(DateUtils.toDate(rollupDateNext))));
				// Грузим за отрицательную сумму от искомого диапазона до точки сбора отрицательной суммой
				turnoverDateCriteria = IntervalCriteria.intersection(sourceDateCriteria.rightComplement(), IntervalCriteria.lessThan(DateUtils.toDate(rollupDateNext)));
				// The rollup at rollupDateNext already includes the turnover from after the target
				// up to that date, so that stretch is fetched with negate set and subtracted.
				negateTurnover = true;
			}
		} else {
			// предрассчитанные суммы использовать нельзя
			this.balanceParts = Collections.emptyList();
			turnoverDateCriteria = sourceDateCriteria;
			negateTurnover = false;
		}

		// Разбиение на то, что можно трактовать как суммы и то, что нельзя
		Pair<IntervalCriteria<Date>, List<IntervalCriteria<Date>>> dateCriteriaSplitted = mayUsePrecomputedSums
				? DateUtils.extractRoundMonthCriteria(turnoverDateCriteria)
				: Pair.create((IntervalCriteria<Date>) null, Collections.singletonList(sourceDateCriteria));

		// raw parts
		List<IntervalCriteria<Date>> rawDateCriterias = new ArrayList<>(dateCriteriaSplitted.getSecondStrict());

		// sums parts
		if (dateCriteriaSplitted.getFirst() == null) {
			// Empty when precomputed sums are not allowed or no whole-month span could be
			// extracted from the turnover range.
			this.sumParts = Collections.emptyList();
		} else {
			// Whole months before periodStartMonth come from precomputed sums; the part from
			// periodStartMonth on is split off and added to the raw ranges.
			IntervalCriteria<Date> monthDateCriteria = IntervalCriteria.intersection(dateCriteriaSplitted.getFirst(), IntervalCriteria.lessThan(DateUtils.toDate(periodStartMonth)));
			IntervalCriteria<Date> forceRawDateCriteria = IntervalCriteria.intersection(dateCriteriaSplitted.getFirst(), IntervalCriteria.greaterOrEqualsThan(DateUtils.toDate(periodStartMonth)));

			if (!IntervalCriteria.isEmpty(forceRawDateCriteria)) {
				rawDateCriterias.add(forceRawDateCriteria);
			}

			// Month sums share the turnover sign with the raw parts, so in the negated case both
			// are subtracted.
			this.sumParts = Collections.singletonList(new CriteriaPart(negateTurnover, monthDateCriteria));
		}

		// One part per raw range, all carrying the same sign as the turnover.
		this.rawParts = Collections.unmodifiableList(rawDateCriterias.stream()
				.map(r -> new CriteriaPart(negateTurnover, r))
				.collect(Collectors.toList()));
	}

	@UsesDB
	@NotNull
	public static AccountingBalanceCriteria create(boolean mayUsePrecomputedSums, boolean allowNegativeCriterias, @NotNull IntervalCriteria<Date> sourceDateCriteria) {
		// The constructor runs the rollup lookups, so creating an instance touches the database.
		return new AccountingBalanceCriteria(mayUsePrecomputedSums, allowNegativeCriterias, sourceDateCriteria);
	}

	public boolean isAllowNegativeCriterias() {
		return allowNegativeCriterias;
	}

	@NotNull
	public IntervalCriteria<Date> getSourceDateCriteria() {
		return sourceDateCriteria;
	}

	@NotNull
	public List<CriteriaPart> getBalanceParts() {
		return balanceParts;
	}

	@NotNull
	public List<CriteriaPart> getSumParts() {
		return sumParts;
	}

	@NotNull
	public List<CriteriaPart> getRawParts() {
		return rawParts;
	}

	@Override
	public String toString() {
		return String.format("%s{%s, %s, rollups: %s, unions: %s, raws: %s}",
				getClass().getSimpleName(),
				allowNegativeCriterias, sourceDateCriteria,
				balanceParts, sumParts, rawParts);
	}


	public static class CriteriaPart {
		private final boolean negate;
		@NotNull
		private final IntervalCriteria<Date> dateCriteria;

		public CriteriaPart(boolean negate, @NotNull IntervalCriteria<Date> dateCriteria) {
			this.negate = negate;
			this.dateCriteria = dateCriteria;
		}


		/**
		 * Calls selectFunction with this part's date range and, only if the part is negated,
		 * passes the result through negateFunction; a null negateFunction is accepted for
		 * non-negated parts but raises IllegalArgumentException for negated ones.
		 */
		public <TResult> TResult execute(@NotNull Function<IntervalCriteria<Date>, TResult> selectFunction, @Nullable Function<TResult, TResult> negateFunction) {
			TResult result = selectFunction.apply(dateCriteria);
			if (!negate) {
				return result;
			}

			// negate
			if (negateFunction == null) {
				throw new IllegalArgumentException("Negate function not specified");
			}

			return negateFunction.apply(result);
		}


		public boolean isNegate() {
			return negate;
		}

		@NotNull
		public IntervalCriteria<Date> getDateCriteria() {
			return dateCriteria;
		}

		@Override
		public String toString() {
			// Prints a leading sign so the outer toString shows which parts are added and which
			// subtracted.
			return String.format("%s%s", negate ? "-" : "+", dateCriteria);
		}
	}
}
