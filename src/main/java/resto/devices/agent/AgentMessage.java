package resto.devices.agent;

import resto.brand.out.BrandInfo;
import resto.db.DataClass;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * Сообщение для агента.
 *
 * @param <TOkResult> Тип ответа.
 */
@DataClass
public class AgentMessage<TOkResult extends AgentOkResult> extends ServerResponse {
    /**
     * Used only to log results that fail the type check in checkAndCall.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Id.
     */
    private Guid id;
    /**
     * Id устройства.
     */
    private Guid deviceId;

    /**
     * Внутренний конструктор.
     */
    protected AgentMessage() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    protected AgentMessage(Guid deviceId) {
        this.deviceId = deviceId;
        // Each message built this way gets a new id. AgentQueue uses that id as its key for the
        // pending callback.
        id = Guid.next();
    }

    /**
     * Вернет Id сообщения.
     *
     * @return Id сообщения.
     */
    public Guid getId() {
        return id;
    }

    /**
     * Вернет Id устройства.
     *
     * @return Id устройства.
     */
    public Guid getDeviceId() {
        return deviceId;
    }

    /**
     * Если тип результата корректный, попытается вызвать действие. В противном случае, вызовет ошибку
     * некорректности типа результата.
     *
     * @param result   Результат.
     * @param callback Действие.
     */
    void checkAndCall(AgentOkResult result, Callback<? super TOkResult> callback) {
        // The cast is unchecked and can fail only once the callback runs with the erased type. A
        // ClassCastException thrown from inside the callback itself is also routed to failed().
        try {
            //noinspection unchecked
            callback.completed((TOkResult) result);
        } catch (ClassCastException e) {
            LOG.warn.format(e, "Cannot convert result to appropriate type. Message: %s result: %s callback: %s", this, result, callback);
            // The error names the actual result class, so a mismatch reaches the caller through
            // failed() instead of propagating.
            callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Agent_result_type_is_wrong,
                    result.getClass().getSimpleName(), BrandInfo.POS_AGENT)));
        }
    }
}
