/*
 * Binds a service call's XML request to the reflected method's parameters. read walks the children
 * of the root element, matching each tag by local name against the argument names, stores matches
 * at the same position as the parameter, reads special arguments into a separate map and skips
 * unknown tags. One entity map and one conversion context are shared by every value read in a
 * single read call. read has to run before the getters; until then every argument slot is null and
 * the special map is empty.
 */
package resto.rpc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;

/**
 * Читает аргументы вызова метода сервиса из XML запроса вида
 * {@code <args><имяАргумента>...</имяАргумента>...</args>}: аргументы метода по именам из {@link Arg}
 * и служебные аргументы ({@link SpecialArg}). Ссылки на сущности разрешаются через менеджер сущностей.
 */
public class ServiceParamsReader {

    @NotNull
    private final Method method;
    @NotNull
    private final String[] argumentNames;
    @NotNull
    private final XMLStreamReader reader;
    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final Object[] arguments;
    /**
     * Keyed by special argument; if the request repeats a tag, the later value overwrites the
     * earlier one.
     */
    private final Map<SpecialArg, Object> specialArgs = new EnumMap<>(SpecialArg.class);

    public ServiceParamsReader(@NotNull Method method, @NotNull String[] argumentNames, @NotNull XMLStreamReader reader,
                               @NotNull EntityManager entityManager) {
        this.method = method;
        this.argumentNames = argumentNames;
        this.reader = reader;
        this.entityManager = entityManager;
        // One slot per name, so argumentNames must list the names in the method's parameter order
        // for index i to match parameter i.
        this.arguments = new Object[argumentNames.length];
    }

    /**
     * Читает аргументы. Отсутствующий обязательный аргумент — ошибка, необязательный получает
     * значение по умолчанию.
     */
    public void read() {
        final long start = System.nanoTime();
        final Class<?>[] types = method.getParameterTypes();
        // Marks which slots were actually present, because a present argument may legitimately be
        // read as null.
        final boolean[] present = new boolean[arguments.length];
        final Map<Guid, Object> entities = new HashMap<>();
        final UpdatableConversionContext context = UpdatableConversionContext.newInstance(entityManager);
        try {
            // Advances past prolog events to the root element (e.g. args), so the loop below sees
            // its children; if the cursor already stands on a start element, nothing is skipped.
            while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                reader.next();
            }
            // Each iteration leaves the cursor on a child's start element, and that child must be
            // consumed through its end element so the next call finds the following sibling.
            while (nextChild(reader)) {
                final String name = reader.getLocalName();
                final int index = indexOf(name);
                // Method argument names take precedence: a special argument is looked up only when
                // the tag matches no argument name.
                final SpecialArg specialArg = index < 0 ? SpecialArg.byName(name) : null;
                if (index >= 0) {
                    // Uses the generic parameter type so that type arguments such as a list's
                    // element type reach the converter; a repeated tag overwrites the earlier
                    // value.
                    arguments[index] = XMLConverter.INSTANCE.read(method.getGenericParameterTypes()[index], reader, entities, context);
                    present[index] = true;
                } else if (specialArg != null) {
                    specialArgs.put(specialArg, XMLConverter.INSTANCE.read(specialArg.getType(), reader, entities, context));
                } else {
                    // Unknown tags are ignored together with their whole subtree.
                    skipElement(reader);
                }
            }
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read arguments of %s", method);
        }
        // Missing arguments are checked only after the whole request has been read.
        for (int i = 0; i < arguments.length; i++) {
            if (!present[i]) {
                // Whether an argument is required comes from the Arg annotation's req flag; a
                // missing required one aborts with the argument name, class name and method name.
                if (method.getParameters()[i].getAnnotation(Arg.class).req()) {
                    throw RestoException.format("Required argument '%s' of %s.%s is missing", argumentNames[i],
                            method.getDeclaringClass().getSimpleName(), method.getName());
                }
                // значение по умолчанию: null или 0/false для примитивов
                arguments[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
        }
        // Entity references that the context could not resolve fail the whole read, even when
        // every argument was present.
        if (!context.getUninitializedEntities().isEmpty()) {
            throw RestoException.format("Undefined entities in request: %s", context.formatUninitializedEntities());
        }
        // Logged only when read completes; on an exception the elapsed time is not added.
        ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - start);
    }

    private int indexOf(String name) {
        for (int i = 0; i < argumentNames.length; i++) {
            if (argumentNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Переходит к следующему дочернему элементу; {@code false} — достигнут конец текущего элемента.
     */
    static boolean nextChild(@NotNull XMLStreamReader reader) throws XMLStreamException {
        // Skips text, comments and other events between elements. For example, on args in the
        // input args a/ /args, it returns true at a; once a has been consumed through its end, the
        // next call returns false at the end of args.
        while (true) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
            if (event == XMLStreamConstants.END_ELEMENT) {
                return false;
            }
        }
    }

    /**
     * Пропускает текущий элемент (курсор на START_ELEMENT) до его END_ELEMENT.
     */
    static void skipElement(@NotNull XMLStreamReader reader) throws XMLStreamException {
        // Tracks nesting depth starting from the current start element. For x containing an empty
        // y, depth goes 2 at y, 1 at y's end and 0 at x's end, which leaves the cursor on x's end
        // element.
        int depth = 1;
        while (depth > 0) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    /**
     * Аргументы метода в порядке параметров.
     */
    @NotNull
    public Object[] getArguments() {
        // Returns the internal array itself, not a copy, so changes made by the caller are visible
        // through this reader.
        return arguments;
    }

    /**
     * Аргументы метода по именам.
     */
    @NotNull
    public Map<String, Object> getArgumentMap() {
        // LinkedHashMap keeps parameter order; if two argument names were equal, only the later
        // value would remain.
        final Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < arguments.length; i++) {
            result.put(argumentNames[i], arguments[i]);
        }
        return result;
    }

    /**
     * Прочитанные служебные аргументы.
     */
    @NotNull
    public Map<SpecialArg, Object> getSpecialArgs() {
        // Read-only view that still reflects the live map.
        return Collections.unmodifiableMap(specialArgs);
    }

    @Nullable
    public Object getSpecialArg(@NotNull SpecialArg arg) {
        return specialArgs.get(arg);
    }
}
