/*
 * Reflection helpers for reading and writing fields by name, finding and calling methods by
 * runtime argument types, creating and copying instances, and equality and hashing by field
 * values. Field and method lookups walk from the runtime class up through superclasses and call
 * setAccessible, so private members are reachable. Reflective failures go to
 * RestoException.rethrow or RestoException.format, and the result is thrown. byValueEqual and
 * byValueHashCode use the same field lists, transient rule and BigDecimal rule, so objects that
 * compare equal also hash alike.
 */
package resto.utils.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Утилиты для работы через reflection.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static boolean isAnyBoolean(@NotNull Class<?> cls) {
        // Accepts both the primitive and the wrapper, since a field or parameter may declare
        // either.
        return cls == boolean.class || cls == Boolean.class;
    }

    /**
     * @return класс - коллекция или отображение
     */
    public static boolean isCollection(@NotNull Class<?> cls) {
        // Maps count too, even though Map does not extend Collection.
        return Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls);
    }

    /**
     * @return нестатические поля класса объекта и всех его суперклассов (от потомка к предку), доступные для чтения и записи
     */
    @NotNull
    public static List<Field> getAllFields(@NotNull Object object) {
        return getAllFields(object.getClass());
    }

    @NotNull
    private static List<Field> getAllFields(@NotNull Class<?> cls) {
        final List<Field> result = new ArrayList<>();
        // The list is ordered from subclass to superclass, and fields declared by Object are never
        // added. Within one class the order is that of getDeclaredFields.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped, so copying, equality and hashing touch only instance
                // state.
                if (!Modifier.isStatic(field.getModifiers())) {
                    // Making each field accessible here lets every later get or set reach private
                    // fields without the caller doing so.
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    @NotNull
    public static List<Field> getAllAnnotatedFields(@NotNull Object object, @NotNull Class<? extends Annotation> annotation) {
        final List<Field> result = new ArrayList<>();
        for (Field field : getAllFields(object)) {
            if (field.isAnnotationPresent(annotation)) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * @return поле name, объявленное в cls или его суперклассе
     */
    @NotNull
    public static Field getDeclaredField(@NotNull Class<?> cls, @NotNull String name) {
        // Unlike getAllFields, this walk goes up to Object and stops at the first match, so a
        // subclass field hides a same-named superclass field.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // ищем в суперклассе
            }
        }
        // Reached only when no class in the chain declares the name.
        throw RestoException.format("Field %s not found in %s", name, cls.getName());
    }

    @Nullable
    public static Object getFieldByReflection(@NotNull Object target, @NotNull String fieldName) {
        try {
            // The lookup uses the runtime class of target, so fields declared in subclasses are
            // found even when the caller holds a supertype.
            return getDeclaredField(target.getClass(), fieldName).get(target);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * @return значение статического поля (в том числе непубличного)
     */
    @Nullable
    public static Object getStaticFieldByReflection(@NotNull Class<?> cls, @NotNull String fieldName) {
        try {
            // get(null) works only for static fields. For an instance field, Field.get throws
            // NullPointerException.
            return getDeclaredField(cls, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static void setFieldByReflection(@NotNull Object target, @NotNull String fieldName, @Nullable Object value) {
        try {
            // Field.set does not convert types. A value of the wrong type, or null for a primitive
            // field, throws IllegalArgumentException, which is not caught here.
            getDeclaredField(target.getClass(), fieldName).set(target, value);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Вызвать метод объекта (в том числе непубличный) по имени и аргументам.
     */
    @Nullable
    public static Object callMethodByReflection(@NotNull Object target, @NotNull String methodName, Object... args) {
        // Declared parameter types are matched against the runtime types of args, so a null
        // argument fits any reference parameter.
        return invoke(findMethod(target.getClass(), methodName, args), target, args);
    }

    /**
     * Вызвать статический метод класса (в том числе непубличный) по имени и аргументам.
     */
    @Nullable
    public static Object callStaticMethodByReflection(@NotNull Class<?> cls, @NotNull String methodName, Object... args) {
        return invoke(findMethod(cls, methodName, args), null, args);
    }

    /**
     * @return публичные методы класса (включая унаследованные) с именем name
     */
    @NotNull
    public static <T> Iterable<Method> findMethods(@NotNull Class<T> cls, @NotNull String name) {
        final List<Method> result = new ArrayList<>();
        // getMethods returns only public methods, inherited and interface ones included. Unlike
        // findMethod, it does not see private or protected methods.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name)) {
                result.add(method);
            }
        }
        return result;
    }

    @NotNull
    private static Method findMethod(@NotNull Class<?> cls, @NotNull String methodName, Object[] args) {
        // Returns the first applicable declared method, checking subclasses first. The order of
        // getDeclaredMethods is unspecified, so if m(String) and m(Integer) are both declared,
        // calling "m" with a null argument may select either.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && isApplicable(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw RestoException.format("Method %s with %d arguments not found in %s", methodName, args.length, cls.getName());
    }

    private static boolean isApplicable(@NotNull Class<?>[] parameterTypes, @NotNull Object[] args) {
        // There is no varargs expansion. A varargs method matches only when the array itself is
        // passed as the last argument.
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A primitive parameter is checked against its wrapper, because arguments arrive
            // boxed. An Integer argument fits an int parameter.
            final Class<?> type = parameterTypes[i].isPrimitive() ? wrapperOf(parameterTypes[i]) : parameterTypes[i];
            // Null fits any reference parameter but no primitive one, since null cannot be
            // unboxed. There is no widening either, so an Integer argument does not fit a long
            // parameter.
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static Class<?> wrapperOf(@NotNull Class<?> primitive) {
        // MethodType.wrap maps a primitive return type to its wrapper class, for example int to
        // Integer.
        return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
    }

    @Nullable
    private static Object invoke(@NotNull Method method, @Nullable Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        } catch (InvocationTargetException e) {
            // Unwraps InvocationTargetException, so callers see the exception thrown by the
            // invoked method itself.
            throw RestoException.rethrow(e.getCause());
        }
    }

    /**
     * Создать объект конструктором без аргументов (в том числе непубличным).
     */
    @NotNull
    public static <T> T createInstance(@NotNull Class<T> cls) {
        try {
            // Only a no-argument constructor is used. Without one, NoSuchMethodException is passed
            // to the second catch.
            final Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // InvocationTargetException is a ReflectiveOperationException, so this catch must come
            // first to unwrap the constructor's own exception.
            throw RestoException.rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Скопировать все поля from в to (to - того же класса или потомок). Коллекции и отображения
     * копируются в новые экземпляры того же класса, если у него есть копирующий конструктор;
     * остальные значения переносятся по ссылке.
     */
    public static void unsafeDeepCopy(@NotNull Object from, @NotNull Object to) {
        try {
            // Fields come from the class of from, so to must be that class or a subclass.
            // Otherwise Field.set throws IllegalArgumentException, which this method does not
            // catch.
            for (Field field : getAllFields(from.getClass())) {
                // The copy goes one level deep. A collection gets a new container, but its
                // elements are the same objects.
                field.set(to, copyContainer(field.get(from)));
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Nullable
    private static Object copyContainer(@Nullable Object value) {
        // Chooses the parameter type of the copy constructor to look for. Values that are neither
        // Collection nor Map, including null, are returned unchanged.
        final Class<?> argumentType = value instanceof Collection ? Collection.class : value instanceof Map ? Map.class : null;
        if (argumentType == null) {
            return value;
        }
        try {
            // getConstructor matches only a public constructor whose single parameter is declared
            // exactly as Collection or Map, such as ArrayList(Collection) or HashMap(Map).
            return value.getClass().getConstructor(argumentType).newInstance(value);
        } catch (ReflectiveOperationException e) {
            // неизменяемые и особые коллекции переносим как есть
            return value;
        }
    }

    /**
     * @return значение "по умолчанию" для типа: 0/false для примитивов и их обёрток, иначе null
     */
    @Nullable
    public static Object getDefaultNullValue(@NotNull Class<?> cls) {
        // For a non-primitive class, unwrap maps a wrapper to its primitive, for example Integer
        // to int, and returns other classes unchanged. Those classes fall through every check to
        // null, as does void.
        final Class<?> primitive = cls.isPrimitive() ? cls : java.lang.invoke.MethodType.methodType(cls).unwrap().returnType();
        if (primitive == boolean.class) {
            return false;
        }
        if (primitive == char.class) {
            return '\0';
        }
        if (primitive == byte.class) {
            return (byte) 0;
        }
        if (primitive == short.class) {
            return (short) 0;
        }
        if (primitive == int.class) {
            return 0;
        }
        if (primitive == long.class) {
            return 0L;
        }
        if (primitive == float.class) {
            return 0f;
        }
        if (primitive == double.class) {
            return 0d;
        }
        return null;
    }

    /**
     * @return классы из classes, совпадающие с superclass или унаследованные от него
     */
    @NotNull
    public static <T> Set<Class<? extends T>> getSubclasses(@NotNull Collection<? extends Class<?>> classes, @NotNull Class<T> superclass) {
        // LinkedHashSet keeps the input order and drops duplicate classes.
        final Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (Class<?> cls : classes) {
            // isAssignableFrom is true for superclass itself, and for implementing classes when
            // superclass is an interface.
            if (superclass.isAssignableFrom(cls)) {
                result.add(cls.asSubclass(superclass));
            }
        }
        return result;
    }

    /**
     * @return сам класс и все его суперклассы до Object (не включая)
     */
    @NotNull
    public static <T> List<Class<? super T>> getAllSuperclasses(@NotNull Class<T> cls) {
        final List<Class<? super T>> result = new ArrayList<>();
        // The list starts with cls itself. For an interface it holds only cls, since getSuperclass
        // returns null, and for Object it is empty.
        for (Class<? super T> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            result.add(c);
        }
        return result;
    }

    /**
     * @return классы по полным именам
     */
    @NotNull
    public static List<Class<?>> getClasses(@NotNull Collection<String> classNames) {
        final List<Class<?>> result = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                // Class.forName uses this class's loader and initializes each class. The first
                // name that cannot be found stops the loop.
                result.add(Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw RestoException.rethrow(e);
            }
        }
        return result;
    }

    /**
     * Равенство объектов по значениям всех полей.
     */
    public static boolean byValueEqual(@NotNull Object object, @Nullable Object other) {
        // Compares every instance field, transient ones included.
        return byValueEqual(object, other, getAllFields(object), false);
    }

    /**
     * Равенство объектов одного класса по значениям полей fields.
     *
     * @param ignoreTransient не сравнивать transient- и @Transient-поля
     */
    public static boolean byValueEqual(@NotNull Object object, @Nullable Object other, @NotNull List<Field> fields, boolean ignoreTransient) {
        if (object == other) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals a superclass instance
        // even when all field values match.
        if (other == null || object.getClass() != other.getClass()) {
            return false;
        }
        try {
            for (Field field : fields) {
                // The comparison is shallow. Arrays compare by reference through Objects.equals.
                // Passing the same fields and flag to byValueHashCode keeps the two methods
                // consistent.
                if (!(ignoreTransient && isTransient(field)) && !valuesEqual(field.get(object), field.get(other))) {
                    return false;
                }
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
        return true;
    }

    public static int byValueHashCode(@NotNull Object object) {
        return byValueHashCode(object, getAllFields(object), false);
    }

    /**
     * Хэш-код по значениям полей fields, согласованный с {@link #byValueEqual(Object, Object, List, boolean)}.
     */
    public static int byValueHashCode(@NotNull Object object, @NotNull List<Field> fields, boolean ignoreTransient) {
        // Seeding with the class hash matches the exact-class check in byValueEqual. Each counted
        // field then folds in as result = 31 * result + fieldHash, in list order.
        int result = object.getClass().hashCode();
        try {
            for (Field field : fields) {
                if (!(ignoreTransient && isTransient(field))) {
                    result = 31 * result + valueHashCode(field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
        return result;
    }

    private static boolean isTransient(@NotNull Field field) {
        // A field counts as transient if it has either the Java transient modifier or the JPA
        // @Transient annotation.
        return Modifier.isTransient(field.getModifiers()) || field.isAnnotationPresent(Transient.class);
    }

    /** BigDecimal сравниваются по числовому значению (1.0 равно 1.00). */
    private static boolean valuesEqual(@Nullable Object value1, @Nullable Object value2) {
        if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 equals 1.00, the same rule as Decimal.
            return ((BigDecimal) value1).compareTo((BigDecimal) value2) == 0;
        }
        return Objects.equals(value1, value2);
    }

    private static int valueHashCode(@Nullable Object value) {
        if (value instanceof BigDecimal) {
            // stripTrailingZeros makes 1.0 and 1.00 hash alike, matching valuesEqual. For other
            // values, Objects.hashCode gives 0 for null.
            return ((BigDecimal) value).stripTrailingZeros().hashCode();
        }
        return Objects.hashCode(value);
    }
}
