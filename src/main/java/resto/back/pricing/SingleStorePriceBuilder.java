/*
 * Gives AbstractPriceBuilder a single store and takes the department from that store, so prices
 * rest on that one store's data alone.
 */
package resto.back.pricing;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;

/**
 * Вычисление цен для списка блюд и комбо, основываясь на информации только одного склада.
 */
class SingleStorePriceBuilder extends AbstractPriceBuilder {

	@NotNull
	private final Store store;

	SingleStorePriceBuilder(@NotNull Store store, @NotNull PricingParameters pricingParams) {
		super(pricingParams);
		this.store = store;
	}

	@NotNull
	@Override
	protected DepartmentEntity getDepartment() {
		return store.getDepartment();
	}

	@NotNull
	@Override
	protected Set<Store> getStores() {
		// The singleton set is immutable, so callers cannot add or remove stores.
		return Collections.singleton(store);
	}
}
