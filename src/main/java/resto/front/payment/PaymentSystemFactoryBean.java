/*
 * Spring factory that builds a PaymentSystem by merging the configured prototype through the
 * EntityManager; the prototype must be injected first, and since isSingleton returns true, Spring
 * creates the object once and reuses it.
 */
package resto.front.payment;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Required;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class PaymentSystemFactoryBean implements FactoryBean {

    private PaymentSystem prototype;

    @Required
    public void setPrototype(final PaymentSystem prototype) {
        this.prototype = prototype;
    }

    @Override
    public Object getObject() throws Exception {
        return RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(prototype);
    }

    @Override
    public Class getObjectType() {
        return PaymentSystem.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
