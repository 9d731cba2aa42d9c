package resto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import resto.devices.Terminal;
import resto.front.upgrade.report.TerminalExchangeState;

/**
 * Копия сущности при записи (deepClone) берёт вместо неизменяемых пустых коллекций изменяемые: так сохраняются
 * оповещения MedicalAnalysisChecker, у которых пусто множество ролей или пользователей. Элементы переданной
 * коллекции копируются по значению: так TerminalStateManager.initialize не держит хранимые состояния терминалов.
 */
public class XMLConverterCopyTest {

    @Test
    public void immutableEmptyCollectionsAreCopiedAsMutable() {
        // An immutable empty set would throw on add. The clone must be a mutable set.
        Set<Object> set = XMLConverter.INSTANCE.deepClone(Collections.emptySet(), false);
        set.add("role");
        assertEquals(Set.of("role"), set);
        Map<Object, Object> map = XMLConverter.INSTANCE.deepClone(Collections.emptyMap(), false);
        map.put("key", "value");
        assertEquals(Map.of("key", "value"), map);
    }

    @Test
    public void itemsOfCollectionAreCopiedByValue() {
        Terminal terminal = new Terminal("T1");
        TerminalExchangeState state = new TerminalExchangeState(Guid.next(), terminal);
        // The source list is immutable, yet the copy is a new list holding a new state object.
        List<TerminalExchangeState> copy = XMLConverter.INSTANCE.deepClone(List.of(state), false);
        assertNotSame(state, copy.get(0));
        // вложенная глубже сущность остаётся ссылкой
        assertSame(terminal, copy.get(0).getTerminal());
    }
}
