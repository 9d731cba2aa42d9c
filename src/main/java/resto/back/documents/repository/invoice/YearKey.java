/*
 * An immutable composite key that pairs a year with any key object. equals and hashCode use both
 * parts, so it works in hash maps.
 */
package resto.back.documents.repository.invoice;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Ключ, уточнённый годом: одинаковые ключи разных лет различаются.
 *
 * @param <T> ключ
 */
public final class YearKey<T> {
    private final int year;
    @NotNull
    private final T key;

    public YearKey(int year, @NotNull T key) {
        this.year = year;
        this.key = key;
    }

    public int getYear() {
        return year;
    }

    @NotNull
    public T getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        YearKey<?> that = (YearKey<?>) o;
        // Both parts must match, so YearKey(1, k) and YearKey(2, k) are different keys. The key is
        // dereferenced here, so a null key makes equals throw.
        return year == that.year && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, key);
    }

    @Override
    public String toString() {
        return year + ":" + key;
    }
}
