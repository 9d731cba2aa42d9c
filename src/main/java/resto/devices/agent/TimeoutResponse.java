package resto.devices.agent;

import resto.db.DataClass;

/**
 * Ответ о таймауте обработки запроса на клиенте.
 */
@DataClass
public class TimeoutResponse extends ServerResponse {
}
