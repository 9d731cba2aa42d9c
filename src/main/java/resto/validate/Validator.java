package resto.validate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Predicate;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.documents.Document;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.hibernate.dialect.DbDialect;
import resto.db.metadata.ClassMetaData;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.utils.XmlUtil;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;
import resto.utils.reflect.ReflectionUtil;

/**
 * Валидация полей объекта на соответствие ограничениям БД и XML.
 * <p> Дополнительная проверка самого объекта выполняется методом
 * {@link Validatable#validate(ValidationInfo)}, если объект реализует {@link Validatable}.
 */
public class Validator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private List<Field> fields;

    private boolean persisted;

    private static final Map<Class, Validator> VALIDATORS = new HashMap<>();

    /**
     * Nine digits of the dialect's numeric precision are kept back for the fractional part; with a
     * precision of 28 this leaves 19 integer digits.
     */
    public static final int MAX_DECIMAL_DIGITS = DbDialect.defineNumericPrecision() - 9;

    /**
     * With 19 integer digits the bound is 1e19, and a value whose magnitude reaches it is
     * rejected.
     */
    private static final double MAX_DECIMAL_VALUE = StrictMath.pow(10, MAX_DECIMAL_DIGITS);

    private static final Predicate<Object> DECIMAL_NEEDS_VALIDATION_PREDICATE = Decimal.getPredicateForValidator(MAX_DECIMAL_VALUE);

    /**
     * Префикс пакета, классы из которого валидируются рекурсивно по своим полям.
     */
    public static final String PACKAGE_PREFIX = "resto.";

    public static final Method VALIDATABLE_EXECUTOR_METHOD;

    static {
        try {
            // The reflective handle on validateComposite depends on its exact parameter list;
            // renaming it or changing its parameters makes class initialisation fail with the
            // rethrown NoSuchMethodException.
            VALIDATABLE_EXECUTOR_METHOD = Validator.class.getDeclaredMethod("validateComposite", Object.class, IdentityHashSet.class, ValidationInfo.class);
        } catch (NoSuchMethodException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Gathers instance fields of the class and all superclasses up to Object, leaving out static
     * and Transient fields; walking stops before Object, so it must be given a class, not an
     * interface.
     */
    private Validator(@NotNull final Class cls) {
        fields = new ArrayList<>();
        for (Class c = cls; c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) == 0 && !f.isAnnotationPresent(Transient.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        // Entities, mapped superclasses and embeddables count as persisted, which subjects all
        // their string fields to the length rule.
        persisted = cls.isAnnotationPresent(Entity.class) || cls.isAnnotationPresent(MappedSuperclass.class) || cls.isAnnotationPresent(Embeddable.class);
    }

    /**
     * Провести валидацию составной сущности
     *
     * @param value            часть валидируемого состояния
     * @param processedObjects набор ранее провалидированных объектов
     * @param info             информация об ошибках валидации
     */
    private void validateComposite(@NotNull final Object value, @NotNull IdentityHashSet<resto.db.Entity> processedObjects, @NotNull ValidationInfo info) {
        EntityUtil.ensureInitialized(value);
        final boolean validateXmlChars = ServiceMethodCaller.getValidationContext().isEnableValidationOfXmlCharacters();
        for (final Field f : fields) {
            final Object o;
            try {
                o = f.get(value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access field " + f + " of " + value.getClass(), e);
            }
            // Booleans and cached entities have no database limits worth checking here, so they
            // skip even the not-null check below.
            if ((o != null && ReflectionUtil.isAnyBoolean(o.getClass()))
                    || o instanceof CachedEntity) {
                continue;
            }

            //Проверяем строковые данные для текстовых полей...
            if (o instanceof String) {
                // Length applies to columns and to every string field of an entity, mapped
                // superclass or embeddable; Type and Lob fields are excluded because their storage
                // is not bounded by the column length.
                if ((f.isAnnotationPresent(Column.class) || persisted) &&
                        !f.isAnnotationPresent(Type.class) && !f.isAnnotationPresent(Lob.class)) {
                    // Длина полей с аннотацией Type или Lob не проверяется
                    final int maxlen = f.isAnnotationPresent(Column.class) ? f.getAnnotation(Column.class).length() : 255;
                    final int len = ((String) o).length();

                    if (len > maxlen) {
                        info.error(String.format("String value is too long: %s. Max len: %d, actual: %d. String: %s", f.getName(), maxlen, len, o), null);
                    }
                }
                if (validateXmlChars) {
                    validateStringXmlChars(info, f.getName(), (String) o);
                }
            }
            //Проверяем числа
            else if (o instanceof BigDecimal || o instanceof Double || o instanceof Float || DECIMAL_NEEDS_VALIDATION_PREDICATE.test(o)) {
                validateNumber(info, f.getName(), (Number) o);
            } else if (o instanceof Date) {
                DateUtils.validateDateInternal(info, f.getName(), (Date) o);
            } else if (o instanceof LocalDate) {
                DateUtils.validateDateInternal(info, f.getName(), DateUtils.toDate((LocalDate) o));
            } else if (o instanceof LocalDateTime) {
                DateUtils.validateDateInternal(info, f.getName(), DateUtils.toDate((LocalDateTime) o));
            } else if (o instanceof org.joda.time.LocalDate) {
                DateUtils.validateDateInternal(info, f.getName(), ((org.joda.time.LocalDate) o).toDate());
            } else if (o instanceof org.joda.time.LocalDateTime) {
                DateUtils.validateDateInternal(info, f.getName(), ((org.joda.time.LocalDateTime) o).toDate());
                //Проверка дочернего компосита
            } else if (o != null) {
                // Сущности, на которые ссылается поле ManyToOne, не проверяем.
                final boolean referencedChild = o instanceof resto.db.Entity && f.isAnnotationPresent(ManyToOne.class);
                if (!referencedChild) {
                    ChildValidationInfo childValidationInfo = createChildValidationInfoFor(info, o, f.getName());
                    validateRecursive(o, childValidationInfo, processedObjects, false);
                }
            } else { //Проверяем, не пустые ли поля, если это требуется
                if (ClassMetaData.isNotNull(f)) {
                    info.error("Field must be not null: " + f.getName() + " in " + value.getClass(), null);
                }
            }
        }
        // Field checks run first, so custom validation adds to the field errors rather than
        // replacing them.
        if (value instanceof Validatable) {
            try {
                ((Validatable) value).validate(info);
            } catch (Exception e) {
                final String message = "Validation of object failed " + value + ": " + e.getMessage();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(message, e);
                }
                info.error(message, e);
            }
        }
    }

    private static ChildValidationInfo createChildValidationInfoFor(ValidationInfo info, Object o, String name) {
        ChildValidationInfo childValidationInfo;
        // Document is tested first since it is also an entity; its document number is a better
        // label in the message than a name.
        if (o instanceof Document) {
            childValidationInfo = new ChildValidationInfo(info,
                    "%s(%s:%s) '%s':\n", name, o.getClass().getName(), ((Document) o).getId(), ((Document) o).getDocumentNumber());
        } else if (o instanceof resto.db.Entity && o instanceof Named) {
            childValidationInfo = new ChildValidationInfo(info,
                    "%s(%s:%s) '%s':\n", name, o.getClass().getName(), ((resto.db.Entity) o).getId(), ((Named) o).getName());
        } else if (o instanceof resto.db.Entity) {
            childValidationInfo = new ChildValidationInfo(info,
                    "%s(%s:%s):\n", name, o.getClass().getName(), ((resto.db.Entity) o).getId());
        } else {
            childValidationInfo = new ChildValidationInfo(info,
                    "%s(%s):\n", name, o.getClass().getName());
        }
        return childValidationInfo;
    }

    /**
     * Получить валидатор для класса
     *
     * @param cls    класс
     * @return валидатор для указанного класса
     */
    @NotNull
    private static synchronized Validator getValidator(@NotNull final Class cls) {
        Validator result = VALIDATORS.get(cls);
        if (result == null) {
            result = new Validator(cls);
            VALIDATORS.put(cls, result);
        }
        return result;
    }

    /**
     * Проверить, что в тексте нет символов, запрещённых в XMl
     * @param info информация об ошибках валидации, куда записывать информацию об ошибке
     * @param name имя поля для сообщения об ошибке
     * @param s    строка с данными
     */
    private static void validateStringXmlChars(@NotNull ValidationInfo info, @NotNull String name, @NotNull String s) {
        final OptionalInt firstInvalidCodePointForXml10 = XmlUtil.getFirstInvalidCodePointForXml10(s);
        if (firstInvalidCodePointForXml10.isPresent()) {
            info.error(String.format(
                    "String value of property '%s' contains invalid XML character 0x%x: %s",
                    name,
                    firstInvalidCodePointForXml10.getAsInt(),
                    XmlUtil.replaceNonValidCodePointsForXml10(s)));
        }
    }

    /**
     * Проверить число на ограничения в БД
     * @param info информация об ошибках валидации, куда записывать информацию об ошибке
     * @param name имя поля для сообщения об ошибке
     * @param o  число
     */
    private static void validateNumber(@NotNull ValidationInfo info, @NotNull String name, @NotNull Number o) {
        // Compared as a double, so values just under the bound may round up and be rejected, and
        // very large values lose precision in the message.
        if (Math.abs(o.doubleValue()) >= MAX_DECIMAL_VALUE) {
            info.error(String.format("Decimal value is too large: %s. Upper bound: %s, actual: %s", name, MAX_DECIMAL_VALUE, o), null);
        }
    }

    /**
     * Рекурсивно провести валидацию
     *
     * @param value            начальный объект для проверки
     * @param info             информация об ошибках валидации, куда записывать информацию об ошибке
     * @param processedObjects набор объектов для проверки, которые уже проверяли
     * @param rootEntity       корень ли это
     */
    private static void validateRecursive(@NotNull final Object value, @NotNull ValidationInfo info, @NotNull IdentityHashSet<resto.db.Entity> processedObjects, boolean rootEntity) {
        // Persisted entities reached from a field, collection or map are skipped; only a root
        // value (or the value of a ByValue wrapper) gets its own fields checked.
        if (!rootEntity && value instanceof PersistedEntity) {
            return;
        }
        if (value instanceof resto.db.Entity) {
            // Identity set, so a cycle of entities (parent to child and back) is cut here; the
            // same entity reached again through another path is validated only once.
            if (!processedObjects.add((resto.db.Entity) value)) {
                return;
            }
            // The empty-ID check runs only on the first visit, since a repeat returns above, and
            // the entity's fields are still validated after this error.
            if (Guid.EMPTY.equals(((resto.db.Entity) value).getId())) {
                info.error("ID must be not null and not empty");
            }
        }
        final Class<?> cls = TypesUtil.getDataClass(value);
        if (value instanceof Enum || cls == Guid.class) {
            // перечисления (и константы с телом, чей класс не isEnum) и Guid не проверяются
        } else if (ReflectionUtil.isCollection(cls)) {
            if (value instanceof Map) {
                final Map map = (Map) value;
                // Keys and values are walked as two collections, so an error path reads as keySet
                // or values and then an index.
                validateRecursive(map.keySet(), new ChildValidationInfo(info, "keySet "),
                        processedObjects, false);
                validateRecursive(map.values(), new ChildValidationInfo(info, "values "),
                        processedObjects, false);
            } else if (value instanceof Collection) {
                int idx = 0;
                // The index still advances on null elements so reported positions match the
                // collection order, and nulls raise no error.
                for (final Object el : ((Collection) value)) {
                    if (el != null) {
                        validateRecursive(el, new ChildValidationInfo(info, "[%d]: ", idx),
                                processedObjects, false);
                    }
                    idx++;
                }
            }
        }
        //Проверяем строковые данные для текстовых полей...
        else if (value instanceof String) {
            boolean validateXmlChars = ServiceMethodCaller.getValidationContext().isEnableValidationOfXmlCharacters();
            if (validateXmlChars) {
                validateStringXmlChars(info, "", (String) value);
            }
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float || DECIMAL_NEEDS_VALIDATION_PREDICATE.test(value)) {
            validateNumber(info, "", (Number) value);
        } else if (value instanceof ByValue) {
            // The unwrapped value is treated as a root, so a PersistedEntity inside a ByValue is
            // validated even though it would be skipped as a plain child.
            validateRecursive(((ByValue) value).value(), new ChildValidationInfo(info, "value "),
                    processedObjects, true);
        } else if (cls.getName().startsWith(PACKAGE_PREFIX)) {
            Validator.getValidator(cls).validateComposite(value, processedObjects, info);
        }
    }

    /**
     * Проверить состояние
     * @param value валидируемое состояние
     * @throws ValidationException при получении списка ошибках после проверки в случае ошибок
     */
    public static void validate(@NotNull final Object value) throws ValidationException {
        final SimpleValidationInfo info = new SimpleValidationInfo();
        // The root is labelled this, so messages read as paths from the validated object.
        final ChildValidationInfo childValidationInfo = createChildValidationInfoFor(info, value, "this");
        validate(value, childValidationInfo);
        // Errors are only gathered during the walk; a single exception carrying all of them is
        // thrown at the end.
        if (info.isError()) {
            throw new ValidationException(info);
        }
    }

    /**
     * Проверить состояние
     *
     * @param value  валидируемое состояние
     * @param info   информация об ошибках валидации, куда записывать информацию об ошибке
     */
    public static void validate(@NotNull final Object value, @NotNull ValidationInfo info) {
        final IdentityHashSet<resto.db.Entity> processedObjects = new IdentityHashSet<>();
        validateRecursive(value, info, processedObjects, true);
    }

    /**
     * Проверить состояние
     *
     * @param value            валидируемое состояние
     * @param info             информация об ошибках валидации, куда записывать информацию об ошибке
     * @param processedObjects список уже проверяемых объектов для избежания множестенной проверки
     */
    public static void validate(@NotNull final Object value, @NotNull ValidationInfo info, IdentityHashSet<resto.db.Entity> processedObjects) {
        // A shared processedObjects lets several calls skip entities that were already checked.
        validateRecursive(value, info, processedObjects, true);
    }

    /**
     * Валидация набора именованных значений
     *
     * @param names имена значений для сообщений об ошибках
     * @param values проверяемые значения
     * @throws ValidationException при ошибках валидации
     */
    public static void validate(@NotNull String[] names, @NotNull Object[] values) throws ValidationException {
        final IdentityHashSet<resto.db.Entity> processedObjects = new IdentityHashSet<>();
        final SimpleValidationInfo info = new SimpleValidationInfo();
        for (int i = 0; i < values.length; ++i) {
            // A null value is skipped with no error, and names must be at least as long as values.
            if (values[i] != null) {
                validateRecursive(values[i], new ChildValidationInfo(info, "%s: ", names[i]), processedObjects, true);
            }
        }
        if (info.isError()) {
            throw new ValidationException(info);
        }
    }
}
