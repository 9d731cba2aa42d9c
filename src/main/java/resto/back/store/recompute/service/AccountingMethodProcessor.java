package resto.back.store.recompute.service;

import java.util.Date;

import resto.back.reports.StoreProductPair;

/**
 * Алгоритм учёта для метода учёта (AccountingMethod)
 */
public interface AccountingMethodProcessor {

    /**
	 * Пересчитать цены начиная с указанной даты
	 * @param date - дата, с которой пересчитываются цены
	 * @param pair - пара склад-продукт, для которой пересчитываются цены
	 */
	public void recompute(Date date, StoreProductPair pair);

	/**
	 * Признак разрешения приходов при отрицательном остатке
	 */
	public boolean isAllowIncomeOnNegative();

	/**
	 * @see #isAllowIncomeOnNegative
	 * @param allowIncomeOnNegative -- признак разрешения приходов при отрицательном остатке
	 */
	public void setAllowIncomeOnNegative(boolean allowIncomeOnNegative);
}
