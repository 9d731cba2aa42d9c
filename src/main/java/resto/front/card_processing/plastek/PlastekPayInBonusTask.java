/*
 * Task to add a bonus amount to one card. It carries the card and the sum alongside the device id
 * and terminal settings held by PlastekTask, and its result type is PlastekPayInBonusResult.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekPayInBonusTask extends PlastekTask<PlastekPayInBonusResult> {

	private PlastekCard card;
	private BigDecimal sum;
	
    @ConstructorWithoutArgs(publicInSharp=true)	
	protected PlastekPayInBonusTask() {
	}

	public PlastekPayInBonusTask(Guid deviceId, PlastekTerminalSettings terminalSettings, PlastekCard card, BigDecimal sum) {
		super(deviceId, terminalSettings);
		this.card = card;
		this.sum = sum;
	}

	public PlastekCard getCard() {
		return card;
	}

	public BigDecimal getSum() {
		return sum;
	}
	
}
