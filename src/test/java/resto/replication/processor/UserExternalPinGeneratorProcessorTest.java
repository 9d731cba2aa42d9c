/*
 * Runs the external pin processor on a user arriving at a chain node and checks that a pin the
 * user already carries is kept. The edition is switched to chain, and the context proxy answers
 * only getSourceTargetPair, with a pair whose target reports itself as a chain node. The entity
 * manager proxy returns null for every call.
 */
package resto.replication.processor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;

/** Импорт пользователей: externalPin генерируется только пустому. */
public class UserExternalPinGeneratorProcessorTest {

    /** A user new on the chain keeps the external pin it comes with. */
    @Test
    public void newUserKeepsIncomingPin() {
        // Sets the chain edition on the EditionManager instance returned by getInstance.
        EditionManager.getInstance().setEdition(ChainEdition.NAME);
        // The target node overrides isChainNode to return true, while the source is a plain node.
        ServerNode chain = new ServerNode(Guid.next()) {
            @Override
            public boolean isChainNode() {
                return true;
            }
        };
        SourceTargetPair pair = new SourceTargetPair(new ServerNode(Guid.next()), chain);
        ReplicationContext context = (ReplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReplicationContext.class}, (p, m, a) -> m.getName().equals("getSourceTargetPair") ? pair : null);
        // Every method returns null, so no lookup by the processor finds an existing entity.
        EntityManager em = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class}, (p, m, a) -> null);
        User user = new User() { };
        user.setExternalPin("5831");
        new UserExternalPinGeneratorProcessor(em).process(user, context);
        // A pin that is already set comes back unchanged.
        assertEquals("5831", user.getExternalPin());
    }
}
