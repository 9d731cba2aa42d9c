/*
 * Result of a bonus top-up, holding the amounts, balances and bonus percentages returned by the
 * host. It prints the sum, balance and total balance, then the bonus amount, the operation number
 * and the local host time, and it asks for a signature line.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekPayInBonusResult extends PlastekOperationTaskResult {

	//сумма пополнения
	private BigDecimal sum;
	//общий баланс карты
	private BigDecimal balance;
	//общий баланс включая все остатки
	private BigDecimal totalBalance;
	//текущий процент бонусов
	private BigDecimal bonusPercent;
	//предыдущий процент бонусов
	private BigDecimal prevBonusPercent;
	//сумма, на которую были изменены бонусы
	private BigDecimal bonus;

	protected PlastekPayInBonusResult() {
	}

	public BigDecimal getSum() {
		return sum;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public BigDecimal getTotalBalance() {
		return totalBalance;
	}

	public BigDecimal getBonusPercent() {
		return bonusPercent;
	}

	public BigDecimal getPrevBonusPercent() {
		return prevBonusPercent;
	}

	public BigDecimal getBonus() {
		return bonus;
	}

    @Override
    public void printBody(ChequePrintHelper helper) {
        // The three balance figures go through printAlignedSum, while the bonus amount is
        // formatted into a plain text line.
        helper.printAlignedSum("СУММА", getSum());
        helper.printAlignedSum("БАЛАНС", getBalance());
        helper.printAlignedSum("СУММАРНЫЙ БАЛАНС", getTotalBalance());
        helper.println("СУММА БОНУСНОЙ ОПЕРАЦИИ: " + ChequePrintHelper.formatSum(getBonus()));
        helper.println("НОМЕР ОПЕРАЦИИ: "+getTransactionId());
        helper.println("ДАТА ХОСТА: "+PlastekDriver.convertHostDate(getOperationTime()));
    }

	@Override
	public boolean printSignature(ChequePrintHelper helper) {
		return true;
	}

}
