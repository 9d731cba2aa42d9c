package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Обработка завешилась удачно.
 */
@DataClass
public class AgentOkResult extends AgentPostResult {
    /**
     * Наличие предупреждений.
     */
    private boolean warnings = false;

    /**
     * Конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentOkResult() {
    }

    /**
     * Задает наличие предупреждений.
     *
     * @param warnings Наличие предупреждений.
     */
    public void setWarnings(boolean warnings) {
        // A result with warnings still counts as a success.
        this.warnings = warnings;
    }

    /**
     * Возвращает наличие предупреждений.
     *
     * @return Наличие предупреждений.
     */
    public boolean hasWarnings() {
        return warnings;
    }

    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        // Routes to the visitor's success handler, which completes the pending callback for the
        // task id.
        return visitor.visit(this);
    }
}
