/*
 * Gives AbstractPriceBuilder a fixed department and every store that CorporationService lists for
 * it, so prices draw on data from all stores of that department.
 */
package resto.back.pricing;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

/**
 * Вычисление цен для списка блюд и комбо, основываясь на данных для конкретной сети.
 */
class SingleDepartmentPriceBuilder extends AbstractPriceBuilder {

	@NotNull
	private final DepartmentEntity department;

	public SingleDepartmentPriceBuilder(@NotNull DepartmentEntity department, @NotNull PricingParameters pricingParams) {
		super(pricingParams);
		this.department = department;
	}

	@NotNull
	@Override
	protected DepartmentEntity getDepartment() {
		return department;
	}

	@NotNull
	@Override
	protected Set<Store> getStores() {
		// Each call repeats the lookup through RestoExecutor and copies the result into a new
		// HashSet, so duplicates collapse and the caller gets a set it may change.
		return RestoServiceLocator.get(RestoExecutor.class).execNow(() -> Sets.newHashSet(CorporationService.getStores(department)));
	}
}
