/*
 * Spring factory that saves an injected Product prototype and returns the merged result, first
 * giving it a main measure unit when it has none. The bean is not a singleton, so each getObject
 * call repeats the lookup and the merge.
 */
package resto.front.payment;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Required;

import resto.RestoException;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class ProductBean implements FactoryBean {
	Product prototype;
	
	@Required
	public void setPrototype(Product prototype) {
		this.prototype = prototype;
	}

	@Override
	public Object getObject() throws Exception {
		// Takes the first non-deleted unit whose name equals requiredName; if none matches, a
		// RestoException is thrown and the product is not saved.
		if (prototype.getMainUnit() == null) {
			String requiredName = "шт";
			for (MeasureUnit unit : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(MeasureUnit.class)) {
				if (unit.getName().equals(requiredName)) {
					prototype.setMainUnit(unit);
					break;
				}
			}
			if (prototype.getMainUnit() == null) {
				throw RestoException.format("Required MeasureUnit {\"%s\"} not found", requiredName);
			}
		}
		return RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(prototype);
	}

	@Override
	public Class getObjectType() {
		return Product.class;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

}
