package resto.chain.corporation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// FIXME добавить проверку на то что помечаем CleanOnRmsReg Nullable поле
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CleanOnRmsReg {
    // Defaults to false. When true, it asks that the cleanup reach inside the marked field.
    boolean cleanInside() default false;
}
