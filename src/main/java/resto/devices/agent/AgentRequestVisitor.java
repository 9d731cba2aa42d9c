package resto.devices.agent;

/**
 * Representation of the operation performed over the object composite structure.
 */
public interface AgentRequestVisitor {
    /**
     * One method per request type, so that process() can dispatch without casts.
     */
    ServerResponse visit(AgentGetTask request);

    ServerResponse visit(AgentOkResult result);

    ServerResponse visit(AgentErrorResult result);
}
