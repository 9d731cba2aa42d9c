package resto.db;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Конвертер составного значения (объекта с полями) заданного класса.
 */
public class CompoundConverter<T> {

    private final Class<T> cls;

    public CompoundConverter(@NotNull Class<T> cls) {
        this.cls = cls;
    }

    /** Читает очередной элемент потока как значение класса конвертера. */
    public T read(@NotNull XMLStreamReader reader, @NotNull Map<Guid, Object> entities,
                  @Nullable UpdatableConversionContext context, @NotNull EntitiesCutoffStrategies.Strategy strategy) {
        // Always reads into the class fixed at construction. The entity map and the nullable
        // context go to the shared converter unchanged.
        return XMLConverter.INSTANCE.read(cls, reader, entities, context);
    }
}
