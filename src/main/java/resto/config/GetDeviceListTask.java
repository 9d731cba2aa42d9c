package resto.config;

import resto.db.DataClass;
import resto.devices.agent.AgentInfo;

/**
 * Результат опроса системы на наличие кассовых аппаратов
 * 
 */
@DataClass
public class GetDeviceListTask extends AgentConfigTask<AgentInfo>
{
}
