/*
 * Keeps two maps that bind terminals to printers, one for bills and one for reserves. Every public
 * method is synchronized on the instance. The getters return unmodifiable views, so callers see
 * later changes but cannot change the maps through them.
 */
package resto.config;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;

@DataClassEntityField
public class TerminalsSettings {

	@NotNull
	private Map<Terminal, IPrinterDevice> billPrintersBindings = new HashMap<>();

	@NotNull
	private Map<Terminal, IPrinterDevice> reservePrintersBindings = new HashMap<>();

	public synchronized void bindBillPrinter(Terminal terminal, IPrinterDevice printer) {
		// put replaces any earlier printer for the terminal, so each terminal has at most one bill
		// printer.
		billPrintersBindings.put(terminal, printer);
	}

	public synchronized void unbindBillPrinter(Terminal terminal) {
		billPrintersBindings.remove(terminal);
	}

	public synchronized void bindReservePrinter(Terminal terminal, IPrinterDevice printer) {
		reservePrintersBindings.put(terminal, printer);
	}

	public synchronized void unbindReservePrinter(Terminal terminal) {
		reservePrintersBindings.remove(terminal);
	}

	public synchronized Map<Terminal, IPrinterDevice> getBillPrintersBindings() {
		return Collections.unmodifiableMap(billPrintersBindings);
	}

	public synchronized Map<Terminal, IPrinterDevice> getReservePrintersBindings() {
		return Collections.unmodifiableMap(reservePrintersBindings);
	}

	/**
	 * Synchronized, like the bind and unbind methods, so it does not run at the same time as
	 * them.
	 */
	public synchronized void removeBindingsForPrinter(IPrinterDevice printer) {
		removeBindings(printer, billPrintersBindings);
		removeBindings(printer, reservePrintersBindings);
	}

	public synchronized void removeBindingsForTerminal(Terminal terminal) {
		// Removing a terminal that has no binding changes nothing in either map.
		billPrintersBindings.remove(terminal);
		reservePrintersBindings.remove(terminal);
	}

	/**
	 * Keys are collected first and removed afterward, because removing entries while iterating
	 * entrySet in a for-each loop would throw ConcurrentModificationException. The caller must
	 * hold the instance lock; removeBindingsForPrinter does.
	 */
	private void removeBindings(IPrinterDevice printer, Map<Terminal, IPrinterDevice> bindings) {
		Collection<Terminal> terminalsToUnbind = Sets.newHashSet();
		for(Map.Entry<Terminal, IPrinterDevice> binding : bindings.entrySet()) {
			// printer must not be null, since equals is called on it. A printer bound to two
			// terminals gets both of those terminals unbound.
			if(printer.equals(binding.getValue()))
				terminalsToUnbind.add(binding.getKey());
		}

		for(Terminal terminal : terminalsToUnbind)
			bindings.remove(terminal);
	}
}
