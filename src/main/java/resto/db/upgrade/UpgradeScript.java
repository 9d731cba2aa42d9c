package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

/**
 * Скрипт обновления данных БД; выполняется один раз, выполненные записываются в таблицу
 * UpgradeScripts по {@link #getId()}.
 */
public abstract class UpgradeScript {

    private final String id;
    private UpgradeScriptContext context;

    /** Id скрипта - простое имя его класса. */
    protected UpgradeScript() {
        // The default id is the simple class name, so renaming a script class changes the recorded
        // id and the script counts as not yet run.
        this.id = getClass().getSimpleName();
    }

    /**
     * An explicit id stays the same when the class is renamed.
     */
    protected UpgradeScript(@NotNull String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Контекст выполнения; задан только на время выполнения скрипта. */
    protected UpgradeScriptContext getContext() {
        return context;
    }

    public void setContext(UpgradeScriptContext context) {
        this.context = context;
    }

    public abstract void runUpgradeScript() throws Exception;

    @Override
    public String toString() {
        return id;
    }
}
