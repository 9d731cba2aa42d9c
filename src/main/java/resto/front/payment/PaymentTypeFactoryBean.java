/*
 * Spring factory that persists an injected prototype PaymentType and returns the stored copy:
 * getObject merges the prototype into the EntityManager, then reloads it by id with getStrict, and
 * the bean is reported as a singleton.
 */
package resto.front.payment;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Required;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class PaymentTypeFactoryBean implements FactoryBean {
    private PaymentType prototype;

    @Required
    public void setPrototype(PaymentType prototype) {
        this.prototype = prototype;
    }

    public Object getObject() throws Exception {
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(prototype);
        return RestoServiceLocator.get(EntityManager.class).getStrict(PaymentType.class, prototype.getId());
    }

    public Class getObjectType() {
        return PaymentType.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
