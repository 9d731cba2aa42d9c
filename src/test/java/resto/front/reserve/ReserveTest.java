/*
 * Checks that saving a Reserve keeps the creation info set beforehand and records a modification
 * date that differs from it. The whole check runs inside a stub locator whose lookups all return
 * an EntityManager proxy that does nothing, so save has no real persistence behind it.
 */
package resto.front.reserve;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import resto.caller.OperationInfo;
import resto.config.Group;
import resto.config.GroupServiceMode;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/** Резерв: при повторном сохранении сведения о создании остаются прежними. */
public class ReserveTest {
    /** Сохранение идёт через менеджер сущностей; здесь ему нечего делать. */
    private static final Object ENTITY_MANAGER = Proxy.newProxyInstance(ReserveTest.class.getClassLoader(),
            new Class<?>[]{EntityManager.class}, (proxy, method, args) -> null);

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every type asked for gets the proxy. Its handler returns null for every method, so a
            // call whose return type is primitive would fail on unboxing with
            // NullPointerException.
            return type.cast(ENTITY_MANAGER);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    @Test
    public void saveKeepsCreated() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            Reserve reserve = new Reserve(new Date(), new Group(Guid.next(), GroupServiceMode.TABLE_SERVICE));
            // The epoch is used as the creation date so that the modification date set by save
            // cannot match it by chance.
            Date createdDate = new Date(0);
            reserve.setCreated(new OperationInfo(createdDate, null));
            reserve.save();
            // Only the date inside the creation info is compared, so the null second argument of
            // OperationInfo is never checked.
            assertEquals(createdDate, reserve.getCreated().getDate());
            assertNotEquals(createdDate, reserve.getModified().getDate());
        });
    }
}
