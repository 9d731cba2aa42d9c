/*
 * Value key for counting filtered entities by processor, action and entity class. It stores only
 * strings and the enum, not the processor or class objects. As a result, keys built from different
 * processor instances with the same class and change id are equal.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Ключ подсчёта отфильтрованных сущностей: процессор, действие и класс сущности.
 */
public final class DataProcessorActionKey {

    @NotNull
    public final String processorClassName;
    public final String processorChangeId;
    @NotNull
    public final EntityReplicationAction action;
    @NotNull
    public final String entityClassName;

    private DataProcessorActionKey(@NotNull String processorClassName, String processorChangeId,
                                   @NotNull EntityReplicationAction action, @NotNull String entityClassName) {
        this.processorClassName = processorClassName;
        this.processorChangeId = processorChangeId;
        this.action = action;
        this.entityClassName = entityClassName;
    }

    @NotNull
    public static DataProcessorActionKey of(@NotNull DataProcessor<?> processor, @NotNull Class<?> entityClass,
                                            @NotNull EntityReplicationAction action) {
        // Simple names drop the package, so classes with the same simple name in different
        // packages produce equal keys.
        return new DataProcessorActionKey(processor.getClass().getSimpleName(), processor.getChangeId(),
                action, entityClass.getSimpleName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataProcessorActionKey)) {
            return false;
        }
        DataProcessorActionKey that = (DataProcessorActionKey) o;
        // action is an enum, so identity comparison is enough; the non-null string fields use
        // plain equals.
        return processorClassName.equals(that.processorClassName)
                && Objects.equals(processorChangeId, that.processorChangeId)
                && action == that.action
                && entityClassName.equals(that.entityClassName);
    }

    @Override
    public int hashCode() {
        // The hash covers the same four fields as equals, which keeps the equals/hashCode
        // contract.
        return Objects.hash(processorClassName, processorChangeId, action, entityClassName);
    }
}
