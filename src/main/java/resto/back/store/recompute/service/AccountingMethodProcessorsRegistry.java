/*
 * Maps each accounting method to the processor that recomputes prices for it, and raises an error
 * instead of returning null when a method has no processor.
 */
package resto.back.store.recompute.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.AccountingMethod;
import resto.utils.Exceptions;

public class AccountingMethodProcessorsRegistry {

	@NotNull
	private Map<AccountingMethod, AccountingMethodProcessor> services;

	public AccountingMethodProcessorsRegistry() {
		// Starts empty; setServices can replace the map later.
		this.services = Maps.newHashMap();
	}

	public AccountingMethodProcessorsRegistry(@NotNull Map<AccountingMethod, ? extends AccountingMethodProcessor> services) {
		// This constructor copies the entries into its own HashMap. setServices instead stores the
		// given map itself, and getServices returns the live map, so changes made through either
		// are seen by getService.
		this.services = Maps.newHashMap();
		this.services.putAll(services);
	}

	@NotNull
	public Map<AccountingMethod, AccountingMethodProcessor> getServices() {
		return services;
	}

	public void setServices(@NotNull Map<AccountingMethod, AccountingMethodProcessor> services) {
		this.services = services;
	}

	@NotNull
	public AccountingMethodProcessor getService(@NotNull AccountingMethod accountingMethod) {
		AccountingMethodProcessor processor = services.get(accountingMethod);
		// Covers both an absent key and a key mapped to null.
		if (processor == null) {
			throw Exceptions.illegalArgument("Accounting processor is not defined for method: %s", accountingMethod);
		}
		return processor;
	}
}
