/*
 * Exposes one boolean; FUNCTION_BOOLEAN_VALUE maps each instance to that value for Guava
 * transformations.
 */
package resto.back.reports;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

public interface MappedBoolean {
    Function<MappedBoolean, Boolean> FUNCTION_BOOLEAN_VALUE = new Function<MappedBoolean, Boolean>() {
        @Nullable
        @Override
        public Boolean apply(@Nullable MappedBoolean input) {
            return input.getMappedBoolean();
        }
    };

    boolean getMappedBoolean();
}
