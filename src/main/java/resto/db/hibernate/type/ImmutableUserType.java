/*
 * Base for UserType implementations whose values never change in place. Because of that, deepCopy,
 * replace and assemble hand back the value they receive, and dirty checking relies on
 * Objects.equals and Objects.hashCode; subclasses that hold mutable values or compare differently
 * override these.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.usertype.UserType;

/**
 * Основа пользовательских типов Hibernate для неизменяемых значений.
 */
public abstract class ImmutableUserType implements UserType {

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        // Values must be Serializable; others fail here with ClassCastException when Hibernate
        // caches them.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
