/*
 * Abstract callback for storno operations: subclasses implement onStornoComplete, and the
 * inherited completed method does nothing with its result.
 */
package resto.front.order;

import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

/**
 * Обратный вызов для операции сторно
 */
public abstract class StornoCallback <T extends AgentOkResult> implements Callback<T> {
    public abstract void onStornoComplete(AgentOkResult result, String folwardName);
    @Override
    public void completed(AgentOkResult result) {}
}
