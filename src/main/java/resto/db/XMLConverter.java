/*
 * Converts object graphs to and from XML by reflecting over their fields, and deep-copies them
 * through the same field walk. Writing runs getXml → writeWithTag → recursive write, which emits
 * one element per field; an InternalEntitiesCache's add result and a cutoff strategy decide
 * whether a nested entity is written in full or as its bare id. Reading runs
 * fromXmlString/fromXmlStream → deserialize → read → recursive readElement over a StAX cursor. A
 * shared Guid-to-object map makes repeated ids resolve to one instance, and the conversion context
 * resolves ids missing from that map. deepClone walks the same fields with an IdentityHashMap of
 * finished copies, and all three paths share the per-class field lists in fieldsCache.
 */
package resto.db;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.hibernate.proxy.HibernateProxy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassResolver;
import resto.utils.math.Decimal;
import resto.xml.XmlInputStreamFactory;

/**
 * Преобразование объектов (сущностей, DTO) в XML и обратно по их полям, а также глубокое копирование.
 * <p>
 * Значение пишется элементом с именем поля; атрибуты: {@code cls} — класс значения (простое имя класса
 * данных из {@link ClassResolver}), если он не совпадает с объявленным или значение — сущность,
 * записанная по значению; {@code null="true"} — пустое значение; {@code eid} — идентификатор сущности,
 * записанной целиком. Сущность, отсечённая стратегией или уже записанная, пишется ссылкой: своим
 * идентификатором в тексте элемента. Элементы коллекций — {@code <i>}, отображение — чередующиеся
 * {@code <k/>} и {@code <v/>}; {@link ByValue} пишется как само значение.
 * Поля static, transient и с {@code @DataClassEntityField(convert = false)} не пишутся; устаревшие
 * поля ({@link ObsoleteFields}) и поля с неизвестными именами при чтении пропускаются.
 */
public final class XMLConverter {

    /**
     * Single converter instance, since the constructor is private; the only state it holds is the
     * concurrent field cache.
     */
    public static final XMLConverter INSTANCE = new XMLConverter();

    /** Формат дат в XML. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Element name of the root written by getXml; reading never checks it and simply takes the
     * first start element.
     */
    private static final String ROOT_TAG = "r";
    /**
     * Shared StAX factory; each getXml call creates its own writer from it.
     */
    private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    /**
     * Field lists built once per class by getFields; a concurrent map, so deepCloneParallel
     * workers can fill it at the same time.
     */
    private final Map<Class<?>, List<Field>> fieldsCache = new ConcurrentHashMap<>();

    private XMLConverter() {
    }

    // ---------------------------------------------------------------- запись

    @NotNull
    public String getXml(@NotNull Object value) {
        // Uses the runtime class as the declared type, so the root gets a cls attribute only when
        // its data class differs from it or it is an entity, which the root always is by value.
        return getXml(value.getClass(), value);
    }

    /**
     * The explicit declared type lets a null root still be written, as null="true", and decides
     * whether a cls attribute is needed; every call gets a fresh entities cache, so deduplication
     * of entities is per document.
     */
    @NotNull
    public String getXml(@NotNull Class<?> cls, @Nullable Object value) {
        StringWriter result = new StringWriter();
        try {
            // No document start is written, so the output is just the bare root element.
            XMLStreamWriter writer = OUTPUT_FACTORY.createXMLStreamWriter(result);
            writeWithTag(cls, writer, value, ROOT_TAG, new InternalEntitiesCache(),
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
            writer.close();
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
        return result.toString();
    }

    /** Пишет значение элементом tag; корневая сущность пишется целиком, вложенные — по стратегии. */
    public void writeWithTag(@NotNull Type type, @NotNull XMLStreamWriter writer, @Nullable Object value,
                             @NotNull String tag, @NotNull InternalEntitiesCache cache,
                             @NotNull EntitiesCutoffStrategies.Strategy strategy) {
        try {
            // byValue is true for the top value, so a root entity is never reduced to an id by the
            // strategy and carries its eid and fields.
            write(writer, tag, type, value, true, cache, strategy);
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Recursive writer. byValue marks values wanted in full: the root, ByValue content and the
     * fields of a ByValue object. Collection items, map keys and values and ordinary fields get
     * false, so the strategy may reduce entities there to ids. declared supplies the type
     * arguments for collections and maps and decides whether cls is written.
     */
    private void write(XMLStreamWriter writer, String tag, Type declared, @Nullable Object value, boolean byValue,
                       InternalEntitiesCache cache, EntitiesCutoffStrategies.Strategy strategy) throws XMLStreamException {
        // Hibernate proxies are replaced by their loaded target, so the real class and fields are
        // written.
        value = unproxy(value);
        // A ByValue in a ByValue-typed slot is unwrapped: its content is written under the same
        // tag with byValue true, so no wrapper element appears. Under any other declared type,
        // such as Object, the wrapper is written as an ordinary object with fields.
        if (value instanceof ByValue && rawClass(declared) == ByValue.class) {
            write(writer, tag, typeArgument(declared, 0), ((ByValue<?>) value).value(), true, cache, strategy);
            return;
        }
        writer.writeStartElement(tag);
        // Null becomes an empty element with null="true"; readElement checks this attribute before
        // anything else.
        if (value == null) {
            writer.writeAttribute("null", "true");
            writer.writeEndElement();
            return;
        }
        // Enum constants with bodies are anonymous subclasses, so the declaring enum class is used
        // for cls and later for Enum.valueOf.
        Class<?> cls = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : TypesUtil.getDataClass(value);
        // сущность, записанная по значению (корневая, в ByValue), всегда указывает свой класс
        if ((cls != wrap(rawClass(declared)) || (byValue && value instanceof Entity))
                && !(value instanceof Collection) && !(value instanceof Map)) {
            // Collections and maps never carry cls, so on reading their concrete class comes only
            // from the declared type; for example, a field of type List<X> reads back as an
            // ArrayList.
            writer.writeAttribute("cls", getClassName(cls));
        }
        // Simple values are plain text; wrap maps a declared int to Integer, so an Integer in an
        // int field needs no cls attribute.
        if (isSimple(cls)) {
            writer.writeCharacters(toText(value));
        } else if (value instanceof Entity && ((!byValue && strategy.isCutOff(value)) || !cache.add(value))) {
            // Reference form: only the id as text, with no eid. It is used when the strategy cuts
            // off an entity not written by value, or when cache.add returns false.
            writer.writeCharacters(((Entity) value).getId().toString());
        } else if (cls.isArray()) {
            // Array items are written with Object as their type, so every non-null item whose
            // class is not Object carries cls; reading still uses the array's component type.
            for (int i = 0; i < Array.getLength(value); i++) {
                write(writer, "i", Object.class, Array.get(value, i), false, cache, strategy);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                // Item type is the collection's first type argument; a raw declaration gives
                // Object, so the items then carry cls.
                write(writer, "i", typeArgument(declared, 0), item, false, cache, strategy);
            }
        } else if (value instanceof Map) {
            // Each entry is a k element followed at once by its v element; readElement relies on
            // this pairing order.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(writer, "k", typeArgument(declared, 0), entry.getKey(), false, cache, strategy);
                write(writer, "v", typeArgument(declared, 1), entry.getValue(), false, cache, strategy);
            }
        } else {
            if (value instanceof Entity) {
                // eid comes before the field elements; readElement registers the new object under
                // it before reading fields, so back-references inside its own fields resolve to
                // it.
                writer.writeAttribute("eid", ((Entity) value).getId().toString());
            }
            // Fields of a ByValue object are written in full and are not cut off.
            boolean contentByValue = value instanceof ByValue;
            for (Field field : getFields(cls)) {
                // идентификатор сущности пишется атрибутом eid
                if (isConverted(field) && !(value instanceof Entity && field.getDeclaringClass() == Entity.class)) {
                    // getFields has already made each field accessible, so get can read private
                    // fields.
                    write(writer, field.getName(), field.getGenericType(), get(field, value), contentByValue, cache, strategy);
                }
            }
        }
        writer.writeEndElement();
    }

    // ---------------------------------------------------------------- чтение

    public <T> T fromXmlString(@NotNull Class<T> cls, @NotNull String xml) {
        return fromInputSource(cls, new InputSource(new StringReader(xml)));
    }

    public <T> T fromXmlStream(@NotNull Class<T> cls, @NotNull InputStream stream) {
        return fromInputSource(cls, new InputSource(stream));
    }

    public <T> T fromInputSource(@NotNull Class<T> cls, @NotNull InputSource source) {
        // The string and stream forms both end here; each call starts with an empty Guid map and a
        // fresh context.
        return deserialize(cls, source, new HashMap<>(), UpdatableConversionContext.newInstance(null),
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
    }

    /**
     * Читает корневой элемент как значение класса cls. Сущности, прочитанные целиком, кладутся
     * в entities по id; ссылки разрешаются через entities, затем через контекст.
     */
    public <T> T deserialize(@NotNull Class<T> cls, @NotNull InputSource source, @NotNull Map<Guid, Object> entities,
                             @Nullable UpdatableConversionContext context, @NotNull EntitiesCutoffStrategies.Strategy strategy) {
        // A character stream takes precedence when both are set; otherwise the byte stream is
        // used.
        XMLStreamReader reader = source.getCharacterStream() != null
                ? XmlInputStreamFactory.createReader(source.getCharacterStream())
                : XmlInputStreamFactory.createReader(source.getByteStream());
        // The reader starts before the root; read advances it to the first element.
        return read(cls, reader, entities, context);
    }

    /** Читает следующий элемент потока как значение класса cls. */
    @SuppressWarnings("unchecked")
    public <T> T read(@NotNull Class<T> cls, @NotNull XMLStreamReader reader, @NotNull Map<Guid, Object> entities,
                      @Nullable UpdatableConversionContext context) {
        // The class comes from the cls attribute when present, so the result is whatever class the
        // element names, cast unchecked to T.
        return (T) read((Type) cls, reader, entities, context);
    }

    /** Читает следующий элемент потока как значение типа type (с его параметрами: элементы коллекций, ByValue). */
    public Object read(@NotNull Type cls, @NotNull XMLStreamReader reader, @NotNull Map<Guid, Object> entities,
                       @Nullable UpdatableConversionContext context) {
        try {
            // Skips the document start, whitespace and other non-element events; the element's
            // name is not checked.
            while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                reader.next();
            }
            // A null context is replaced by a fresh one, because references and onCreated calls go
            // through it.
            return readElement(reader, cls, entities,
                    context == null ? UpdatableConversionContext.newInstance(null) : context);
        } catch (XMLStreamException | ReflectiveOperationException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Читает текущий элемент (курсор на START_ELEMENT) и оставляет курсор на его END_ELEMENT. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object readElement(XMLStreamReader reader, Type declared, Map<Guid, Object> entities,
                               UpdatableConversionContext context) throws XMLStreamException, ReflectiveOperationException {
        // null="true" overrides all other attributes; the element is consumed so the cursor ends
        // on its END_ELEMENT, as readElement promises.
        if ("true".equals(reader.getAttributeValue(null, "null"))) {
            skipElement(reader);
            return null;
        }
        // Mirror of the unwrapping in write: the content is read under the same tag and wrapped
        // again; null content gives null, not an empty ByValue.
        if (rawClass(declared) == ByValue.class) {
            Object value = readElement(reader, typeArgument(declared, 0), entities, context);
            return value == null ? null : new ByValue<>(value);
        }
        String clsName = reader.getAttributeValue(null, "cls");
        // Without cls the declared type decides; for primitive fields wrap gives the boxed class,
        // so isSimple and fromText see, for example, Integer.
        Class<?> cls = clsName != null ? forName(clsName) : wrap(rawClass(declared));
        if (isSimple(cls)) {
            // getElementText reads the text content and leaves the cursor on END_ELEMENT.
            return fromText(cls, reader.getElementText());
        }
        if (cls.isArray() || Collection.class.isAssignableFrom(cls)) {
            // Arrays take their runtime component type; collections take the declared first type
            // argument, or Object.
            Type itemType = cls.isArray() ? cls.getComponentType() : typeArgument(declared, 0);
            List<Object> items = new ArrayList<>();
            // Child tag names are not checked; every child counts as an item, in document order.
            while (nextChild(reader)) {
                items.add(readElement(reader, itemType, entities, context));
            }
            if (cls.isArray()) {
                // Array.set unboxes for primitive component types, so an Integer read for an int[]
                // slot is stored as an int.
                Object array = Array.newInstance(cls.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, items.get(i));
                }
                return array;
            }
            // Items are added after the collection is built, so a TreeSet sorts them and a Set
            // drops duplicates.
            Collection collection = newCollection(cls);
            collection.addAll(items);
            return collection;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Map map = newMap(cls);
            // Holds the key from the last k element; the v element that follows is stored under
            // it.
            Object key = null;
            while (nextChild(reader)) {
                // Any child not named k is treated as a value.
                if ("k".equals(reader.getLocalName())) {
                    key = readElement(reader, typeArgument(declared, 0), entities, context);
                } else {
                    map.put(key, readElement(reader, typeArgument(declared, 1), entities, context));
                }
            }
            return map;
        }
        // eid marks an entity written in full. An Entity class without it is either a reference
        // whose id is the text, or an entity whose fields follow without an eid.
        String eid = reader.getAttributeValue(null, "eid");
        boolean onChild = false;
        if (eid == null && Entity.class.isAssignableFrom(cls)) {
            // сущность без eid и без дочерних элементов — ссылка: её id в тексте
            StringBuilder text = new StringBuilder();
            int event;
            // Collects text until the first child start or the element's end. A child start means
            // the entity was written as fields; the cursor then stays on that child, and onChild
            // makes the field loop use it instead of calling nextChild.
            while ((event = reader.next()) != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT) {
                if (reader.hasText()) {
                    text.append(reader.getText());
                }
            }
            if (event == XMLStreamConstants.END_ELEMENT) {
                // The trimmed text is the id. It is looked up first in entities, then through
                // context.resolveReference, and the result is stored in entities so later
                // references to the same id reuse it.
                Guid id = new Guid(text.toString().trim());
                Object entity = entities.get(id);
                if (entity == null) {
                    entity = context.resolveReference((Class<? extends Entity>) cls, id);
                    entities.put(id, entity);
                }
                return entity;
            }
            onChild = true;
        }
        // With an eid, an object already read or supplied by the caller is reused and its fields
        // are filled in. An object of another class under the same id is replaced by a new
        // instance.
        Object result = eid == null ? null : entities.get(new Guid(eid));
        if (result == null || !cls.isInstance(result)) {
            result = newInstance(cls);
            if (eid != null) {
                ((Entity) result).setId(new Guid(eid));
                // Registered before the fields are read, so references inside its own fields
                // resolve to this object.
                entities.put(new Guid(eid), result);
            }
        }
        Map<String, Field> fields = getFields(cls).stream().collect(Collectors.toMap(Field::getName, f -> f));
        for (Field field : getFields(cls)) {
            // OldName values add aliases for fields; putIfAbsent keeps a current field name over
            // an alias with the same text.
            OldName oldName = field.getAnnotation(OldName.class);
            if (oldName != null) {
                fields.putIfAbsent(oldName.value(), field);
            }
        }
        // onChild is true only in the first round after the reference scan stopped on a child
        // start.
        while (onChild || nextChild(reader)) {
            onChild = false;
            String tag = reader.getLocalName();
            Field field = fields.get(tag);
            // Unknown names, obsolete fields (already left out by getFields) and fields with
            // convert = false are skipped whole, so extra elements do not stop reading.
            if (field == null || !isConverted(field)) {
                skipElement(reader);
                continue;
            }
            try {
                // Primitive fields receive boxed values from fromText, which Field.set unboxes.
                field.set(result, readElement(reader, field.getGenericType(), entities, context));
            } catch (RuntimeException | ReflectiveOperationException e) {
                // Only fields marked IgnoreParseError swallow the error; the field then keeps
                // whatever value the new instance already had.
                if (!field.isAnnotationPresent(IgnoreParseError.class)) {
                    throw e;
                }
                // если элемент поля уже дочитан (курсор на его конце), пропускать нечего
                if (reader.getEventType() != XMLStreamConstants.END_ELEMENT || !tag.equals(reader.getLocalName())) {
                    // Otherwise the rest of the failed element is consumed, so the cursor ends on
                    // its end tag.
                    skipElement(reader);
                }
            }
        }
        if (result instanceof Entity) {
            // onCreated runs after all fields are set and before the after-fields hook.
            context.onCreated((Entity) result);
        }
        // The named no-argument method is looked up in the class or its superclasses and called on
        // the filled object.
        XmlConverterCallAfterFieldsSet callAfter = cls.getAnnotation(XmlConverterCallAfterFieldsSet.class);
        if (callAfter != null) {
            Method method = findMethod(cls, callAfter.methodName());
            method.setAccessible(true);
            method.invoke(result);
        }
        return result;
    }

    /** Переходит к следующему дочернему элементу; false — достигнут конец текущего элемента. */
    private static boolean nextChild(XMLStreamReader reader) throws XMLStreamException {
        // Skips text, whitespace and other events. Reaching END_ELEMENT means the parent has no
        // more children and leaves the cursor on the parent's end.
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
            if (event == XMLStreamConstants.END_ELEMENT) {
                return false;
            }
        }
    }

    /**
     * Consumes everything up to and including the matching END_ELEMENT by counting nesting; for
     * <a><b/></a>, starting on <a>, depth goes 1→2→1→0.
     */
    private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    // ---------------------------------------------------------------- копирование

    /**
     * Глубокая копия; элементы переданной коллекции и значения переданного отображения копируются по значению,
     * вложенные глубже CachedEntity (и ключи отображения) не копируются (остаются ссылками), кроме обёрнутых в ByValue.
     */
    public <T> T deepClone(@Nullable T value, boolean newIds) {
        // Uses the same default strategy as getXml and keeps revisions.
        return deepClone(value, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), newIds, true);
    }

    /**
     * Глубокая копия: вложенные сущности, отсекаемые стратегией, остаются ссылками на исходные.
     *
     * @param newIds        дать скопированным сущностям новые идентификаторы
     * @param keepRevisions сохранить ревизии скопированных сущностей (иначе они обнуляются)
     */
    @SuppressWarnings("unchecked")
    public <T> T deepClone(@Nullable T value, @NotNull EntitiesCutoffStrategies.Strategy strategy, boolean newIds,
                           boolean keepRevisions) {
        try {
            // IdentityHashMap keys by reference, so equal but distinct objects get separate
            // copies, and cycles resolve to the copy under construction.
            return (T) copy(value, true, strategy, newIds, keepRevisions, new IdentityHashMap<>());
        } catch (ReflectiveOperationException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Глубокие копии элементов коллекции, снимаемые параллельно. */
    @NotNull
    public <T> List<T> deepCloneParallel(@NotNull Collection<? extends T> values, boolean newIds) {
        // Each element gets its own deepClone call and copies map, so an object shared between
        // elements is copied once per element; Collectors.toList keeps the source's encounter
        // order.
        return values.parallelStream().map(value -> deepClone(value, newIds)).collect(Collectors.toList());
    }

    /**
     * Copies recursively and records each copy in copies before recursing, so cycles end. byValue
     * stays true for the root, for collection items and map values under a by-value parent, and
     * for fields of a ByValue object; elsewhere the strategy may keep the original object.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object copy(@Nullable Object value, boolean byValue, EntitiesCutoffStrategies.Strategy strategy, boolean newIds,
                        boolean keepRevisions, Map<Object, Object> copies) throws ReflectiveOperationException {
        // A proxy is copied as its loaded target.
        value = unproxy(value);
        if (value == null) {
            return null;
        }
        // An object already copied, through a cycle or a shared reference, returns its single
        // copy.
        Object done = copies.get(value);
        if (done != null) {
            return done;
        }
        Class<?> cls = TypesUtil.getDataClass(value);
        // Dates are mutable, so they are cloned even though isSimple counts them as simple.
        if (value instanceof Date) {
            Date date = (Date) ((Date) value).clone();
            copies.put(value, date);
            return date;
        }
        // Other simple values, byte[] and char[] included, are returned as they are and so are
        // shared with the source; cut-off objects stay the originals.
        if (isSimple(cls) || (!byValue && strategy.isCutOff(value))) {
            return value;
        }
        if (cls.isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(cls.getComponentType(), length);
            // Registered before items are copied, so an array that contains itself resolves to the
            // new array.
            copies.put(value, array);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, copy(Array.get(value, i), false, strategy, newIds, keepRevisions, copies));
            }
            return array;
        }
        if (value instanceof Collection) {
            // newCollection chooses the same class or a fallback; items keep their iteration order
            // from the source.
            Collection collection = newCollection(cls);
            copies.put(value, collection);
            for (Object item : (Collection<?>) value) {
                collection.add(copy(item, byValue, strategy, newIds, keepRevisions, copies));
            }
            return collection;
        }
        if (value instanceof Map) {
            Map map = newMap(cls);
            copies.put(value, map);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are copied with byValue false, so cut-off entity keys stay the original
                // objects.
                map.put(copy(entry.getKey(), false, strategy, newIds, keepRevisions, copies),
                        copy(entry.getValue(), byValue, strategy, newIds, keepRevisions, copies));
            }
            return map;
        }
        // Any other object, including an entity that is not cut off, becomes a new instance of its
        // data class, registered before its fields are copied.
        Object result = newInstance(cls);
        copies.put(value, result);
        boolean contentByValue = value instanceof ByValue;
        for (Field field : getFields(cls)) {
            // Copies every field from getFields, including fields with convert = false, which XML
            // writing leaves out.
            field.set(result, copy(get(field, value), contentByValue, strategy, newIds, keepRevisions, copies));
        }
        // New ids are set after the fields are copied, so the copied id is overwritten; each
        // copied entity gets its own Guid.next().
        if (newIds && result instanceof Entity) {
            ((Entity) result).setId(Guid.next());
        }
        // Only CachedEntity copies have their revision reset to 0.
        if (!keepRevisions && result instanceof CachedEntity) {
            ((CachedEntity) result).setRevision(0);
        }
        return result;
    }

    /** Переносит значения полей (без копирования) из source в target того же класса. */
    public void copyFields(@NotNull Object source, @NotNull Object target) {
        // Shallow: target receives the same references. target must be of source's data class or a
        // subclass, or Field.set throws IllegalArgumentException.
        for (Field field : getFields(TypesUtil.getDataClass(source))) {
            try {
                field.set(target, field.get(source));
            } catch (IllegalAccessException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    // ---------------------------------------------------------------- отражение и простые значения

    /** Сериализуемые поля класса и его предков: не static, не transient. */
    @NotNull
    List<Field> getFields(@NotNull Class<?> cls) {
        // Built once per class; walks from cls up to, but not including, Object, subclass fields
        // first, each class in getDeclaredFields order.
        return fieldsCache.computeIfAbsent(cls, c -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                ObsoleteFields obsolete = k.getAnnotation(ObsoleteFields.class);
                // Names listed by the class's ObsoleteFields annotation are dropped from the
                // fields declared in that class.
                Set<String> obsoleteNames = obsolete == null ? Set.of() : new LinkedHashSet<>(List.of(obsolete.value()));
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Synthetic fields, such as an inner class's reference to its outer instance,
                    // are left out.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && !obsoleteNames.contains(field.getName())) {
                        // Made accessible once here, so get, set and copy can reach private fields
                        // later.
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
            }
            return result;
        });
    }

    /** Передаётся ли поле в XML (см. {@link DataClassEntityField#convert()}). */
    private static boolean isConverted(Field field) {
        // Fields without the annotation are converted.
        DataClassEntityField annotation = field.getAnnotation(DataClassEntityField.class);
        return annotation == null || annotation.convert();
    }

    /** Сущность за прокси Hibernate (прокси загружается). */
    @Nullable
    private static Object unproxy(@Nullable Object value) {
        // getImplementation initializes the proxy, loading the entity if it was not loaded yet.
        return value instanceof HibernateProxy
                ? ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation() : value;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * A no-argument constructor is preferred, even a private one. Otherwise the instance is
     * created without running any of the class's own constructors, so field initializers do not
     * run and fields start at their defaults.
     */
    private static Object newInstance(Class<?> cls) throws ReflectiveOperationException {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            // класс без конструктора без аргументов создаётся как при десериализации Java
            Constructor<?> constructor = sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(cls, Object.class.getDeclaredConstructor());
            return constructor.newInstance();
        }
    }

    @SuppressWarnings("rawtypes")
    private static Collection newCollection(Class<?> cls) throws ReflectiveOperationException {
        // Only concrete java.util classes are created as their own class. Anything else, or one
        // without a usable no-arg constructor such as the list from Arrays.asList, becomes a
        // TreeSet for SortedSet, a LinkedHashSet for other Sets, and an ArrayList otherwise.
        if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers()) && cls.getName().startsWith("java.util.")) {
            try {
                return (Collection) cls.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
                // например, неизменяемые коллекции (Collections.emptySet()) — ниже выбирается изменяемая
            }
        }
        if (SortedSet.class.isAssignableFrom(cls)) {
            return new TreeSet();
        }
        return Set.class.isAssignableFrom(cls) ? new LinkedHashSet() : new ArrayList();
    }

    @SuppressWarnings("rawtypes")
    private static Map newMap(Class<?> cls) throws ReflectiveOperationException {
        if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers()) && cls.getName().startsWith("java.util.")) {
            try {
                return (Map) cls.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
                // например, неизменяемые отображения (Collections.emptyMap()) — ниже выбирается изменяемое
            }
        }
        // SortedMap gives a TreeMap with natural ordering; otherwise a LinkedHashMap, which keeps
        // entries in the order they are read.
        return SortedMap.class.isAssignableFrom(cls) ? new TreeMap() : new LinkedHashMap();
    }

    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        // Searches the class, then its superclasses; the first no-argument method with that name
        // wins, whatever its visibility.
        for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + "()");
    }

    /**
     * Maps a primitive to its box so that declared primitive types compare equal to the runtime
     * class of a boxed value; the final return covers char.
     */
    private static Class<?> wrap(Class<?> cls) {
        if (!cls.isPrimitive()) {
            return cls;
        }
        if (cls == int.class) return Integer.class;
        if (cls == long.class) return Long.class;
        if (cls == boolean.class) return Boolean.class;
        if (cls == double.class) return Double.class;
        if (cls == float.class) return Float.class;
        if (cls == short.class) return Short.class;
        if (cls == byte.class) return Byte.class;
        return Character.class;
    }

    /** Класс без параметров типа; для переменной типа и маски — их верхняя граница. */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof TypeVariable) {
            // Only the first bound is used; for example, <T extends Number & Comparable<T>> gives
            // Number.
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        // Generic array types and any other Type form fall back to Object.
        return Object.class;
    }

    /** Параметр типа с номером index (тип элементов коллекции, ключа или значения); иначе Object. */
    private static Type typeArgument(Type type, int index) {
        // Raw classes and out-of-range indexes give Object; for example, a field of raw type List
        // has its items read as Object unless they carry cls.
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    /** Имя класса для атрибута cls: простое имя класса данных, иначе полное имя. */
    private static String getClassName(Class<?> cls) {
        // The short name is used only if resolving it back gives this exact class; otherwise the
        // full binary name is written, which forName later loads with Class.forName.
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        String name = resolver.getName(cls);
        return resolver.forNameNonStrict(name) == cls ? name : cls.getName();
    }

    private static Class<?> forName(String name) throws ClassNotFoundException {
        // Short names from the resolver are tried first; a null result falls back to Class.forName
        // for full names.
        Class<?> cls = RestoServiceLocator.get(ClassResolver.class).forNameNonStrict(name);
        return cls != null ? cls : Class.forName(name);
    }

    private static boolean isSimple(Class<?> cls) {
        // Simple types are written as text. java.time and Joda types are recognized by package
        // name and read back through valueOf, parse or a String constructor in fromText.
        return cls.isPrimitive() || Enum.class.isAssignableFrom(cls) || Number.class.isAssignableFrom(cls) || cls == String.class
                || cls == Boolean.class || cls == Character.class || cls == Guid.class || cls == UUID.class
                || Date.class.isAssignableFrom(cls) || cls == Class.class || cls == Locale.class
                || cls == byte[].class || cls == char[].class
                || cls.getName().startsWith("java.time.") || cls.getName().startsWith("org.joda.time.");
    }

    private static String toText(Object value) {
        if (value instanceof Date) {
            // A new formatter for each call, so no SimpleDateFormat state is shared between
            // threads; the pattern keeps milliseconds and the zone offset.
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Class) {
            return ((Class<?>) value).getName();
        }
        if (value instanceof Locale) {
            // Language-tag form, which fromText reads back with Locale.forLanguageTag.
            return ((Locale) value).toLanguageTag();
        }
        if (value instanceof byte[]) {
            // Base64 text; fromText decodes it from US-ASCII bytes.
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        // Other simple values rely on toString matching what fromText parses; for example, Integer
        // 42 gives "42", which Integer.valueOf reads back.
        return value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromText(Class<?> cls, String text) throws ReflectiveOperationException {
        if (cls == String.class) {
            return text;
        }
        if (cls.isEnum()) {
            // Takes the constant name written by toText; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) cls, text);
        }
        if (Date.class.isAssignableFrom(cls)) {
            try {
                // The Date subclass is rebuilt through its long constructor, so a
                // java.sql.Timestamp or a plain Date reads back as its own class.
                return cls.getConstructor(long.class).newInstance(new SimpleDateFormat(DATE_FORMAT).parse(text).getTime());
            } catch (ParseException e) {
                throw RestoException.wrap(e).format("Cannot parse date: %s", text);
            }
        }
        if (cls == Guid.class) {
            return new Guid(text);
        }
        if (cls == UUID.class) {
            return UUID.fromString(text);
        }
        if (cls == Character.class) {
            // Only the first character is taken; empty text throws.
            return text.charAt(0);
        }
        if (cls == Class.class) {
            return Class.forName(text);
        }
        if (cls == Locale.class) {
            return Locale.forLanguageTag(text);
        }
        if (cls == byte[].class) {
            return Base64.getDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
        }
        if (cls == char[].class) {
            return text.toCharArray();
        }
        if (cls == BigDecimal.class || cls == BigInteger.class) {
            // The text constructor keeps the scale, so "1.50" stays 1.50 and does not become 1.5.
            return cls.getConstructor(String.class).newInstance(text);
        }
        if (cls == Decimal.class) {
            return Decimal.valueOf(new BigDecimal(text));
        }
        // Fallback order is valueOf(String), valueOf(CharSequence), parse(String),
        // parse(CharSequence), then a String constructor. The first method found is used, and a
        // failure inside it propagates as InvocationTargetException; for example, Integer uses
        // valueOf(String) and java.time.Duration uses parse(CharSequence).
        for (String name : new String[]{"valueOf", "parse"}) {
            for (Class<?> argType : new Class<?>[]{String.class, CharSequence.class}) {
                try {
                    return cls.getMethod(name, argType).invoke(null, text);
                } catch (NoSuchMethodException ignored) {
                    // пробуем следующий способ разбора
                }
            }
        }
        return cls.getConstructor(String.class).newInstance(text);
    }
}
