package resto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Рассылка событий слушателям. */
public class ListenersTest {

    /** Рассыльщик, добавленный слушателем в другой список, удаляется из него и больше не получает событий. */
    @Test
    public void multicasterAddedAsListenerIsRemoved() {
        AtomicInteger calls = new AtomicInteger();
        Listeners<Runnable> inner = Listeners.create(Runnable.class);
        inner.add(calls::incrementAndGet);
        Listeners<Runnable> outer = Listeners.create(Runnable.class);
        // The inner multicaster itself is registered as a listener of the outer list.
        outer.add(inner.getMulticaster());

        outer.getMulticaster().run();
        // Removal finds the same multicaster instance and returns true.
        assertTrue(outer.remove(inner.getMulticaster()));
        outer.getMulticaster().run();
        // Only the first run reached the inner listener, so the count stays at 1 after removal.
        assertEquals(1, calls.get());
    }
}
