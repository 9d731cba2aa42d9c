/*
 * Records a change of cashier: the new cashier, the previous cashier and the moment the rotation
 * was created.
 */
package resto.front.cashops;

import java.util.Date;

import resto.db.DataClass;
import resto.front.User;

@DataClass
public class SessionRotation {

	User cashier;
	User prevCashier;
	Date date;
	
	protected SessionRotation() {
	}

	public User getCashier() {
		return this.cashier;
	}

	public Date getDate() {
		return this.date;
	}

	public SessionRotation (User cashier, User prevCashier) {
		this.cashier = cashier;
		this.prevCashier = prevCashier;
		// The time comes from the clock at construction rather than from the caller.
		this.date = new Date();
	}
}
