/*
 * A RestoException built from a printf-style message; the same format string is passed twice, with
 * the other three superclass arguments null.
 */
package resto.back.store.dao;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;

public class DuplicateNumException extends RestoException {
    public DuplicateNumException(@NotNull @NonNls @PrintFormat String stringFormat, @Nullable @NonNls Object... formatArgs) {
        super(Err.class, null, null, null, stringFormat, stringFormat, formatArgs);
    }
}
