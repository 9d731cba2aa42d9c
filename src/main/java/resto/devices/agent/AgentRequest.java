package resto.devices.agent;

import java.util.Collection;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Запрос от агента.
 */
@DataClass
public abstract class AgentRequest {

    /**
     * Id агента.
     */
    protected Guid agentId;

    /**
     * Адрес агента.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Collection<String> addresses;

    /**
     * Время в нативном типе.
     */
    protected long localTime;

    /**
     * Имя агента.
     */
    protected String name;

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs
    protected AgentRequest() {
        // Null until set, despite the NotNull annotations. Callers must set it before reading it.
        addresses = null;
    }

    /**
     * Вернет объект запроса.
     *
     * @param visitor Объект для отправки ответа.
     * @return Обеъкт сериализации.
     */
    public abstract ServerResponse process(AgentRequestVisitor visitor);

    /**
     * Вернет Id агента.
     *
     * @return Id агента.
     */
    public Guid getAgentId() {
        return agentId;
    }

    /**
     * Возвращает IP адреса агента.
     *
     * @return IP адреса агента.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        // Returns the stored reference itself, which may be null.
        return addresses;
    }

    /**
     * Задает IP адреса агента.
     *
     * @param addresses IP адреса агента.
     */
    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        this.addresses = addresses;
    }

    /**
     * Возвращает время в нативном типе.
     *
     * @return Время в нативном типе.
     */
    public long getLocalTime() {
        return localTime;
    }

    /**
     * Возвращает имя агента.
     *
     * @return Имя агента.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example "id name"; either part prints "null" if it is unset.
        return getAgentId() + " " + getName();
    }

}
