/*
 * Wraps a dom4j element so upgrade scripts can read and rewrite entity XML in place. Values come
 * from parsed text or new free elements, are navigated through properties (child elements found by
 * name) and are read or written with typed getters and setters that share one null convention.
 * Every setter goes through setText, makeNull or clearValue, which clear the old content first.
 * Collections and maps are written by adding free elements directly and copies of elements already
 * in a tree. Equality and hash are recomputed from the current XML on each call.
 */
package resto.db.upgrade;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.db.XMLConverter;

/**
 * Значение в XML сущности для правки XML без загрузки объектов (формат {@link XMLConverter}): свойство -
 * дочерний элемент с именем поля, коллекция - элементы "i", словарь - чередующиеся элементы "k" и "v",
 * ссылка на сущность - её id в тексте. Атрибуты: cls - конкретный класс значения (простое имя),
 * eid - id сущности, записанной целиком, null="true" - значение null.
 */
public class XMLValue {

    private static final String ATTR_CLASS = "cls";
    private static final String ATTR_ID = "eid";
    private static final String ATTR_NULL = "null";
    private static final String MAP_KEY = "k";
    private static final String MAP_VALUE = "v";

    private final Element element;

    public XMLValue(Element element) {
        this.element = element;
    }

    public static XMLValue newEmptyValue(String name) {
        // The new element has no parent or document, so detachedElement later adds it without
        // copying.
        return new XMLValue(DocumentHelper.createElement(name));
    }

    public static XMLValue newStringValue(String name, String value) {
        final XMLValue result = newEmptyValue(name);
        result.setStringValue(value);
        return result;
    }

    /** Значение из XML элемента целиком. */
    public static XMLValue fromOuterXml(String xml) {
        try {
            final Document document = DocumentHelper.parseText(xml);
            return new XMLValue(document.getRootElement());
        } catch (DocumentException e) {
            // The whole input text goes into the message, so a failing entity can be found in the
            // log.
            throw RestoException.wrap(e).format("Cannot parse xml: %s", xml);
        }
    }

    /** Значение с именем name из содержимого элемента. */
    public static XMLValue fromInnerXml(String innerXml, String name) {
        // Example: fromInnerXml("<a/>", "x") parses "<x><a/></x>"; the inner text is inserted
        // unescaped, so it must be well-formed XML content or parsing throws.
        return fromOuterXml('<' + name + '>' + innerXml + "</" + name + '>');
    }

    public Element getElement() {
        return element;
    }

    public String getElementName() {
        return element.getName();
    }

    public void rename(String name) {
        element.setName(name);
    }

    /** XML элемента целиком. */
    public String getXml() {
        return element.asXML();
    }

    // --- свойства ---

    @Nullable
    public XMLValue tryGetProperty(String name) {
        // element(name) returns only the first child with that name; later duplicates, such as
        // those added by createProperty, are not seen here.
        final Element child = element.element(name);
        return child == null ? null : new XMLValue(child);
    }

    /** Значение свойства, прочитанное getter, или null, если свойства нет или оно null. */
    @Nullable
    public <T> T tryGetPropertyValue(String name, Function<XMLValue, T> getter) {
        final XMLValue property = tryGetProperty(name);
        // The null marker is checked before the getter, so getters never run on a value marked
        // null.
        return property == null || property.isNull() ? null : getter.apply(property);
    }

    public XMLValue getProperty(String name) {
        final XMLValue property = tryGetProperty(name);
        if (property == null) {
            throw RestoException.format("Property %s not found in %s", name, this);
        }
        return property;
    }

    public boolean containsProperty(String name) {
        return element.element(name) != null;
    }

    public boolean hasProperty(String name) {
        return containsProperty(name);
    }

    /** Свойства нет или оно null. */
    public boolean isPropertyNull(String name) {
        final XMLValue property = tryGetProperty(name);
        return property == null || property.isNull();
    }

    /** Добавляет новый (пустой) дочерний элемент, даже если элемент с таким именем уже есть. */
    public XMLValue createProperty(String name) {
        // addElement appends at the end of the children, so calling this twice with one name
        // leaves two elements and tryGetProperty finds the first.
        return new XMLValue(element.addElement(name));
    }

    /** Свойство, созданное пустым заново: прежнее значение удаляется. */
    public XMLValue tryCreateProperty(String name) {
        // tryDeleteProperty removes only the first child with this name; if duplicates exist, the
        // next one stays and is what tryGetProperty will return.
        tryDeleteProperty(name);
        return createProperty(name);
    }

    public XMLValue getOrCreateProperty(String name) {
        final XMLValue property = tryGetProperty(name);
        return property != null ? property : createProperty(name);
    }

    /** Существующее свойство или новое, заполненное initializer. */
    public XMLValue getOrCreateProperty(String name, Consumer<XMLValue> initializer) {
        XMLValue property = tryGetProperty(name);
        if (property == null) {
            property = createProperty(name);
            // The initializer runs only for a newly created property, never for an existing one.
            initializer.accept(property);
        }
        return property;
    }

    /** Удаляет свойство, если оно есть; возвращает, было ли оно. */
    public boolean tryDeleteProperty(String name) {
        final Element child = element.element(name);
        // Short-circuits when there is no child, so remove is called only on an actual child and
        // its result is returned.
        return child != null && element.remove(child);
    }

    public void deleteProperty(String name) {
        if (!tryDeleteProperty(name)) {
            throw RestoException.format("Property %s not found in %s", name, this);
        }
    }

    public void deleteFromParent() {
        // Removes the element from its parent; this wrapper still holds the element and can be
        // added elsewhere.
        element.detach();
    }

    // --- атрибуты ---

    /** Id сущности из атрибута eid (или id). */
    @Nullable
    public Guid getId() {
        // eid wins; the plain "id" attribute is only the default passed to attributeValue, and
        // null comes back when neither exists.
        final String id = element.attributeValue(ATTR_ID, element.attributeValue("id"));
        return id == null ? null : new Guid(id);
    }

    public void setId(Guid id) {
        // dom4j removes the attribute when the value is null, so a null id clears the reference.
        element.addAttribute(ATTR_ID, id == null ? null : id.toString());
    }

    @Nullable
    public String tryGetConcreteClassName() {
        return element.attributeValue(ATTR_CLASS);
    }

    public String getConcreteClassName() {
        final String className = tryGetConcreteClassName();
        if (className == null) {
            throw RestoException.format("Concrete class not set: %s", this);
        }
        return className;
    }

    /** Конкретный класс или defaultClassName, если он не указан. */
    public String getConcreteClassName(String defaultClassName) {
        final String className = tryGetConcreteClassName();
        return className == null ? defaultClassName : className;
    }

    public void setConcreteClassName(String className) {
        element.addAttribute(ATTR_CLASS, className);
    }

    // --- значение ---

    public boolean isNull() {
        // Only the exact text "true" counts; a missing attribute or any other text means not null.
        return "true".equals(element.attributeValue(ATTR_NULL));
    }

    /** Делает значение null: содержимое удаляется. */
    public void makeNull() {
        // clearContent removes child nodes and text but keeps attributes, so cls stays on a null
        // value.
        element.clearContent();
        element.addAttribute(ATTR_NULL, "true");
    }

    /** Удаляет содержимое, ссылку (eid) и признак null; атрибут класса остаётся. */
    public void clearValue() {
        element.clearContent();
        // Passing null removes the attributes, so a value marked null or holding an entity id
        // becomes a plain empty value.
        element.addAttribute(ATTR_NULL, null);
        element.addAttribute(ATTR_ID, null);
    }

    /** Значение простое: без вложенных элементов. */
    public boolean isAtomic() {
        // elements() lists child elements only, so an element holding just text counts as atomic.
        return element.elements().isEmpty();
    }

    public String getText() {
        return element.getText();
    }

    public void setText(String text) {
        // Clearing first drops the null flag and eid, leaving the text as the only value.
        clearValue();
        element.setText(text);
    }

    @Nullable
    public String getStringValue() {
        // A value marked null gives null, while a present but empty element gives an empty string.
        return isNull() ? null : element.getText();
    }

    public void setStringValue(@Nullable String value) {
        // Null becomes the null marker, not empty text, so readers can tell the two apart.
        if (value == null) {
            makeNull();
        } else {
            setText(value);
        }
    }

    /** Guid из текста (значение или ссылка на сущность) или id сущности, записанной целиком (eid). */
    @Nullable
    public Guid getGuidValue() {
        if (isNull()) {
            return null;
        }
        final String eid = element.attributeValue(ATTR_ID);
        // The eid attribute wins over text: an element with eid "X" and text "Y" yields X; text is
        // trimmed.
        final String text = eid != null ? eid : element.getTextTrim();
        // Empty text, as in a freshly created element, yields null.
        return text.isEmpty() ? null : new Guid(text);
    }

    public void setGuidValue(@Nullable Guid value) {
        setStringValue(value == null ? null : value.toString());
    }

    /** Ссылка на сущность: id в тексте и, если задан, класс сущности. */
    public void setReferenceValue(@Nullable Guid id, @Nullable String className) {
        setGuidValue(id);
        // The class is set only when both arguments are given; for a null id the value is marked
        // null and any existing cls attribute is left as it was.
        if (id != null && className != null) {
            setConcreteClassName(className);
        }
    }

    @Nullable
    public Integer getIntValue() {
        final String text = getStringValue();
        // Trimming tolerates surrounding whitespace; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        return text == null ? null : Integer.valueOf(text.trim());
    }

    public void setIntValue(int value) {
        // Takes a primitive, so null cannot be set here; setStringValue(null) does that.
        setText(String.valueOf(value));
    }

    @Nullable
    public BigDecimal getBigDecimalValue() {
        final String text = getStringValue();
        // BigDecimal keeps the written scale: "10.50" reads back as 10.50, not 10.5.
        return text == null ? null : new BigDecimal(text.trim());
    }

    public void setBigDecimalValue(@Nullable BigDecimal value) {
        // toPlainString avoids exponent notation; a value of 1E+3 is written as "1000".
        setStringValue(value == null ? null : value.toPlainString());
    }

    @Nullable
    public Boolean getBooleanValue() {
        final String text = getStringValue();
        // Boolean.valueOf gives true only for "true" in any letter case; every other text reads as
        // false.
        return text == null ? null : Boolean.valueOf(text.trim());
    }

    public void setBooleanValue(boolean value) {
        setText(String.valueOf(value));
    }

    @Nullable
    public Date getDateValue() {
        final String text = getStringValue();
        try {
            // Пустой элемент (например, только что созданный) значения не несёт.
            return StringUtils.isBlank(text) ? null : new SimpleDateFormat(XMLConverter.DATE_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            throw RestoException.wrap(e).format("Cannot parse date: %s", text);
        }
    }

    public void setDateValue(@Nullable Date value) {
        // Uses the same pattern as getDateValue, so a written date reads back through it.
        setStringValue(value == null ? null : new SimpleDateFormat(XMLConverter.DATE_FORMAT).format(value));
    }

    /** Значение, прочитанное конвертером XML как объект класса cls. */
    public <T> T getValueOfType(Class<T> cls) {
        // The whole element, including its name and cls attribute, is serialized and passed to the
        // converter.
        return XMLConverter.INSTANCE.fromXmlString(cls, getXml());
    }

    public List<XMLValue> getCollectionValue() {
        final List<XMLValue> result = new ArrayList<>();
        // Lists every child element in document order, including map k/v pairs; the wrappers share
        // elements with this value, so edits through them change this XML.
        for (Object child : element.elements()) {
            result.add(new XMLValue((Element) child));
        }
        return result;
    }

    public void setCollectionValue(Collection<XMLValue> values) {
        // Old children are removed first, so the result holds only the given values.
        clearValue();
        for (XMLValue value : values) {
            // Free elements are moved in as they are; elements already in a tree are copied, so
            // their source stays unchanged.
            element.add(value.detachedElement());
        }
    }

    /** Словарь из пар элементов "k", "v" в порядке следования. */
    public Map<XMLValue, XMLValue> getMapValue() {
        final Map<XMLValue, XMLValue> result = new LinkedHashMap<>();
        final List<XMLValue> children = getCollectionValue();
        // Pairs children by position, not by name: children [k1, v1, k2] give one entry k1 to v1,
        // and the unpaired last element is dropped.
        for (int i = 0; i + 1 < children.size(); i += 2) {
            // Keys compare by XML, so two keys with equal XML collapse into one entry; the later
            // value replaces the earlier one at the first key's position.
            result.put(children.get(i), children.get(i + 1));
        }
        return result;
    }

    public void setMapValue(Map<XMLValue, XMLValue> values) {
        clearValue();
        for (Map.Entry<XMLValue, XMLValue> entry : values.entrySet()) {
            final Element key = entry.getKey().detachedElement();
            // For a free element passed in, this renames the caller's own element to "k"; for an
            // element in a tree only the copy is renamed.
            key.setName(MAP_KEY);
            element.add(key);
            final Element value = entry.getValue().detachedElement();
            value.setName(MAP_VALUE);
            element.add(value);
        }
    }

    private Element detachedElement() {
        // An element with neither parent nor document is used as is; otherwise createCopy makes a
        // deep copy with no parent.
        return element.getParent() == null && element.getDocument() == null ? element : element.createCopy();
    }

    /** Значения равны, если совпадает их XML. */
    @Override
    public boolean equals(Object o) {
        // Both sides are serialized, so equal content at different places in a document compares
        // equal.
        return this == o || (o instanceof XMLValue && getXml().equals(((XMLValue) o).getXml()));
    }

    @Override
    public int hashCode() {
        // Computed from the current XML, so changing a value after using it as a hash key changes
        // its hash.
        return getXml().hashCode();
    }

    @Override
    public String toString() {
        return getXml();
    }
}
