/*
 * Ranks visibility levels by declaration order, PRIVATE lowest and PUBLIC highest.
 */
package resto.back.reports.olap.engine;

import org.jetbrains.annotations.NotNull;

public enum FieldVisibility {
    PRIVATE, DEPRECATED, HIDDEN, PUBLIC;

    /**
     * Compares ordinals, e.g. HIDDEN.isAtLeast(DEPRECATED) is true and PRIVATE.isAtLeast(HIDDEN)
     * is false; reordering the constants changes results.
     */
    public boolean isAtLeast(@NotNull FieldVisibility requiredVisibility) {
        return requiredVisibility.ordinal() <= this.ordinal();
    }

    public boolean isDeprecated() {
        return this == DEPRECATED;
    }
}
