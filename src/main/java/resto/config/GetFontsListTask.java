/*
 * Agent configuration task whose result type is FontsList.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.FontsList;

@DataClass
public class GetFontsListTask extends AgentConfigTask<FontsList>
{
}
