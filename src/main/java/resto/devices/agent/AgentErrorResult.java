package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Результат задачи с ошибкой.
 */
@DataClass
public class AgentErrorResult extends AgentPostResult {
    /**
     * Код HRESULT ошибки, 0 если не задан.
     */
    private long hrCode = 0;
    /**
     * Код ошибки, 0 если не задан.
     */
    private int nCode = 0;
    /**
     * Дополнительные детали ошибки.
     */
    private String details;

    /**
     * Конструктор.
     *
     * @param format Формат.
     * @param args   Аргуметы.
     */
    public AgentErrorResult(String format, Object... args) {
        // The format arguments are applied at once, so the stored message is final text. The task
        // id is null, success is false and details start empty.
        super(null, String.format(format, args), false);
        details = "";
    }

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentErrorResult() {
        // Keeps the message and details non-null even when the object is filled field by field.
        super(null, "", false);
        details = "";
    }

    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(" ");
        builder.append(getMessage());
        // The code pair is printed only if either code is non-zero, since 0 means not set. For
        // example hrCode 5 gives "(0x00000005, 0)".
        if (hrCode != 0 || nCode != 0) {
            builder.append(" (0x");
            builder.append(String.format("%08x", hrCode));
            builder.append(", ");
            builder.append(nCode);
            builder.append(")");
        }
        // Null or empty details add nothing to the text.
        if (details != null && !details.isEmpty()) {
            builder.append(" [");
            builder.append(details);
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Вернет детали ошибки.
     *
     * @return Детали ошибки.
     */
    public String getDetails() {
        return details;
    }

    /**
     * Задает детали ошибки.
     *
     * @param details Детали ошибки.
     */
    public void setDetails(String details) {
        this.details = details;
    }
}
