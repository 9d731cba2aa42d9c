/*
 * Agent configuration task returning an OposDeviceList, with a single string field named type.
 */
package resto.config;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.agent.OposDeviceList;

@DataClass
public class GetOposDeviceListTask extends AgentConfigTask<OposDeviceList>
{
    private String type;

    /**
     * The annotation marks this no-argument constructor as public for the C# side, while in Java
     * it stays protected.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected GetOposDeviceListTask()
    {
    }
}
