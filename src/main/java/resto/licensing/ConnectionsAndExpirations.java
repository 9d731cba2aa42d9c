/*
 * Holds an unmodifiable list of restriction entries and compares, hashes and prints itself by that
 * list alone.
 */
package resto.licensing;

import java.util.Collections;
import java.util.List;

import com.google.common.collect.ImmutableList;

import resto.db.DataClass;

/**
 * Порог ограничения CONNECTIONS_AND_EXPIRATIONS: список периодов с числом подключений.
 */
@DataClass(convert = false)
public class ConnectionsAndExpirations {

    private final List<ConnectionsAndExpirationsRestriction> list;

    @SuppressWarnings("UnusedDeclaration")
    public ConnectionsAndExpirations() {
        // The no-argument constructor starts with an empty immutable list, so getList never
        // returns null.
        list = Collections.emptyList();
    }

    public ConnectionsAndExpirations(List<ConnectionsAndExpirationsRestriction> list) {
        // ImmutableList.copyOf copies the input and throws NullPointerException on null elements,
        // so later changes to the caller's list do not show here.
        this.list = ImmutableList.copyOf(list);
    }

    public List<ConnectionsAndExpirationsRestriction> getList() {
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than an exact class check lets a subclass with the same list compare
        // equal.
        return o instanceof ConnectionsAndExpirations && list.equals(((ConnectionsAndExpirations) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    /**
     * Входит в хэш лицензии, поэтому зависит только от содержимого.
     */
    @Override
    public String toString() {
        return list.toString();
    }
}
