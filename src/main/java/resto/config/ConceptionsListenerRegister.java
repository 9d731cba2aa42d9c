/*
 * Server component whose initialize step attaches a ConceptionsListener to the entity manager for
 * Conception, so deleting a concept is checked for remaining references.
 */
package resto.config;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/**
 * Регистратор листенера для концепций.
 */
public class ConceptionsListenerRegister implements ServerComponent {

    /**
     * Метод, вызываемый при инициализации сервера.
     */
    @Override
    public void initialize() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.addListener(Conception.class, new ConceptionsListener());
    }
}
