/*
 * Task asking the host to lock one card, created by PlastekDriver.lockCard. Besides the device id
 * and terminal settings passed to PlastekTask, it carries only the card.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekLockCardTask extends PlastekTask<PlastekLockCardResult> {

	private PlastekCard card;

    @ConstructorWithoutArgs(publicInSharp=true)	
	protected PlastekLockCardTask() {
	}

	public PlastekLockCardTask(Guid deviceId, PlastekTerminalSettings terminalSettings, PlastekCard card) {
		super(deviceId, terminalSettings);
		this.card = card;
	}

	public PlastekCard getCard() {
		return card;
	}
	
}
