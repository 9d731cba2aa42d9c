package resto.back.store.recompute.service;

import java.util.Date;

import resto.back.reports.StoreProductPair;

/**
 * Сервис запуска перерасчёта цен.
 * Обеспечивает регистрацию и последующий запуск задач на перерасчёт.
 */
public interface CostCalculationExecutor {

	/**
	 * Регистрация перерасчёта цен для указанного продукта для указанной даты
	 * и последующих дат
	 * @param pair - пара склад-продукт
	 * @param date - дата
	 */
	public void insertCalculation(StoreProductPair pair, Date date);

	/**
	 * Запуск перерасчёта цен и транзакций в текущей транзакции
	 */
	public void beforeTransactionCompleted();

}
