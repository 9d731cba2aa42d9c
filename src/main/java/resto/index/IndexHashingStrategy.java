package resto.index;

import java.util.Objects;

/**
 * Способ сравнения и хеширования ключей индекса, а также отбор ключей, попадающих в индекс.
 */
public interface IndexHashingStrategy<T> {

    /** Ключи сравниваются по ссылке; {@code null}-ключ тоже индексируется. */
    IndexHashingStrategy<Object> IDENTITY = new IndexHashingStrategy<Object>() {
        // The identity hash agrees with ==: two equal but distinct key objects get separate
        // entries.
        @Override
        public int computeHashCode(Object object) {
            return System.identityHashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return o1 == o2;
        }

        @Override
        public boolean isIncluded(Object object) {
            return true;
        }
    };

    /** Ключи сравниваются по ссылке; элементы с {@code null}-ключом не индексируются. */
    IndexHashingStrategy<Object> IDENTITY_NOTNULL = new IndexHashingStrategy<Object>() {
        @Override
        public int computeHashCode(Object object) {
            return System.identityHashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return o1 == o2;
        }

        @Override
        public boolean isIncluded(Object object) {
            // A null key makes isIncluded false, so add skips the element under it and lookups by
            // null find nothing.
            return object != null;
        }
    };

    /** Ключи сравниваются через equals; {@code null}-ключ тоже индексируется. */
    IndexHashingStrategy<Object> EQUALITY = new IndexHashingStrategy<Object>() {
        @Override
        public int computeHashCode(Object object) {
            // Objects.hashCode gives 0 for null, consistent with Objects.equals treating two nulls
            // as equal.
            return Objects.hashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return Objects.equals(o1, o2);
        }

        @Override
        public boolean isIncluded(Object object) {
            return true;
        }
    };

    /** Ключи сравниваются через equals; элементы с {@code null}-ключом не индексируются. */
    IndexHashingStrategy<Object> EQUALITY_NOTNULL = new IndexHashingStrategy<Object>() {
        @Override
        public int computeHashCode(Object object) {
            return Objects.hashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return Objects.equals(o1, o2);
        }

        @Override
        public boolean isIncluded(Object object) {
            return object != null;
        }
    };

    /**
     * Must agree with areEqual: keys that are equal must return the same hash, or lookups miss.
     */
    int computeHashCode(T object);

    boolean areEqual(T o1, T o2);

    /**
     * Попадает ли ключ в индекс.
     */
    boolean isIncluded(T object);
}
