package resto.watchdog;

import org.jetbrains.annotations.NotNull;

/**
 * Основа проверок сторожа: идентификатор проверки — простое имя класса.
 */
public abstract class AbstractWatchDogChecker implements WatchDogChecker {

    /**
     * Задаётся конструктором наследника.
     */
    protected boolean canRunWhileStarting;

    @NotNull
    @Override
    public String getId() {
        // Only the simple name is used, so same-named classes in different packages share an id.
        return getClass().getSimpleName();
    }

    @Override
    public boolean canRunWhileStarting() {
        // This is false unless a subclass constructor sets the field.
        return canRunWhileStarting;
    }
}
