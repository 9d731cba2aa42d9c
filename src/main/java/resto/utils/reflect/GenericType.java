/*
 * Reduces any reflective Type to a raw Class plus its type arguments. of() branches on the kind of
 * Type and recurses for arrays, type variables and wildcards until it reaches a Class or
 * ParameterizedType. A type of any other kind is rejected.
 */
package resto.utils.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import org.jetbrains.annotations.NotNull;

/**
 * Тип (возможно, параметризованный): сырой класс и аргументы типа.
 */
public final class GenericType {

    private static final Type[] NO_ARGUMENTS = new Type[0];

    @NotNull
    private final Class<?> rawType;
    @NotNull
    private final Type[] actualTypeArguments;

    private GenericType(@NotNull Class<?> rawType, @NotNull Type[] actualTypeArguments) {
        this.rawType = rawType;
        this.actualTypeArguments = actualTypeArguments;
    }

    @NotNull
    public static GenericType of(@NotNull Type type) {
        if (type instanceof Class) {
            return new GenericType((Class<?>) type, NO_ARGUMENTS);
        }
        if (type instanceof ParameterizedType) {
            final ParameterizedType parameterizedType = (ParameterizedType) type;
            // The arguments are kept as Type and not resolved. For example, List<String> gives
            // List.class with [String].
            return new GenericType((Class<?>) parameterizedType.getRawType(), parameterizedType.getActualTypeArguments());
        }
        if (type instanceof GenericArrayType) {
            final Class<?> component = of(((GenericArrayType) type).getGenericComponentType()).getRawType();
            // Building an empty array of the component's raw class yields the array class.
            // List<String>[] becomes List[] with no arguments, so the component's arguments are
            // dropped.
            return new GenericType(Array.newInstance(component, 0).getClass(), NO_ARGUMENTS);
        }
        if (type instanceof TypeVariable) {
            // Only the first bound is used. T extends Number & Comparable<T> yields Number, and an
            // unbounded T yields Object.
            return of(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            // For ? super X the upper bound is Object, so the result is Object. ? extends Number
            // gives Number.
            return of(((WildcardType) type).getUpperBounds()[0]);
        }
        throw new IllegalArgumentException("Unsupported type: " + type);
    }

    @NotNull
    public Class<?> getRawType() {
        return rawType;
    }

    @NotNull
    public Type[] getActualTypeArguments() {
        // Returns a copy, so callers cannot change the stored array.
        return actualTypeArguments.clone();
    }

    @Override
    public String toString() {
        return rawType.getName() + (actualTypeArguments.length == 0 ? "" : java.util.Arrays.toString(actualTypeArguments));
    }
}
