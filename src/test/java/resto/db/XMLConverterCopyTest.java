package resto.db;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Копия сущности при записи (deepClone) берёт вместо неизменяемых пустых коллекций изменяемые: так сохраняются
 * оповещения MedicalAnalysisChecker, у которых пусто множество ролей или пользователей.
 */
public class XMLConverterCopyTest {

    @Test
    public void immutableEmptyCollectionsAreCopiedAsMutable() {
        Set<Object> set = XMLConverter.INSTANCE.deepClone(Collections.emptySet(), false);
        set.add("role");
        assertEquals(Set.of("role"), set);
        Map<Object, Object> map = XMLConverter.INSTANCE.deepClone(Collections.emptyMap(), false);
        map.put("key", "value");
        assertEquals(Map.of("key", "value"), map);
    }
}
