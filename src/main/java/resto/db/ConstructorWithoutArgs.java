package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Конструктор без аргументов, используемый конвертером для создания объекта.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConstructorWithoutArgs {
    /** Делать ли конструктор без аргументов публичным в клиентском коде. */
    boolean publicInSharp() default false;
}
