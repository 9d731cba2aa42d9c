/*
 * Immutable pair of nodes that names a replication direction. Equality and hashing use both nodes
 * in order, so A -> B and B -> A are different keys.
 */
package resto.replication;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Направление репликации: узел-источник и узел-приёмник.
 */
@DataClass
public class SourceTargetPair {

    @NotNull
    private final ServerNode source;

    @NotNull
    private final ServerNode target;

    /**
     * Protected no-argument constructor marked for the data-class machinery. Code outside the
     * package and subclasses must use the two-argument constructor.
     */
    @ConstructorWithoutArgs
    protected SourceTargetPair() {
        source = null;
        target = null;
    }

    public SourceTargetPair(@NotNull ServerNode source, @NotNull ServerNode target) {
        this.source = source;
        this.target = target;
    }

    @NotNull
    public ServerNode getSource() {
        return source;
    }

    @NotNull
    public ServerNode getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceTargetPair)) {
            return false;
        }
        SourceTargetPair that = (SourceTargetPair) o;
        // Guava Objects.equal accepts nulls, so two instances built by the no-argument constructor
        // are equal.
        return Objects.equal(source, that.source) && Objects.equal(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(source, target);
    }

    @Override
    public String toString() {
        // Prints as "source -> target", using each node's toString.
        return source + " -> " + target;
    }
}
