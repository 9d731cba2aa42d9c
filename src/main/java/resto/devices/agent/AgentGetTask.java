package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Запрос на получение задачи.
 */
@DataClass
public class AgentGetTask extends AgentRequest {
    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentGetTask() {
    }

    /**
     * Вернет объект запрос.
     *
     * @param visitor Объект для отправки ответа.
     * @return Обеъкт сериализации.
     */
    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        // Dispatches to the visitor's task-fetch handler. In AgentQueue this waits on the agent's
        // queue.
        return visitor.visit(this);
    }
}
