/*
 * Base persisted device that belongs to an agent, identified by agentId, and carries a typed
 * driver plus optional settings. The agentId and settings setters wrap assignment in the entity's
 * updating() and update() calls. Subclasses provide the device name and the deletion behaviour.
 * The afterCreated and afterSetup hooks do nothing here, and the default device test always
 * reports failure with a localized "not supported" message through the callback.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.Updatable;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.devices.agent.DeviceSettings;
import resto.devices.agent.ExternalDeviceSettings;
import resto.front.print.DeviceTestKind;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

@DataClass
@OldName("ServiceDevice")
public abstract class AgentDevice<TDriver extends AgentDriver> extends LocalizableNamePersistedEntity   {

    @OldName("serviceUUID")
    private Guid agentId;
   
    @Updatable
    private TDriver driver;

    @Updatable
    @DefaultNull
    @Nullable
    private DeviceSettings settings;
    
    protected AgentDevice() {
    }
    
    /**
     * Takes the name as a ready localized string, while the other constructor takes localized
     * messages and marks agentId as nullable.
     */
    protected AgentDevice(Guid agentId, Guid id, @NotNull TDriver driver, @NotNull String localizedName) {
        super(id, localizedName);
        this.agentId = agentId;
        this.driver = driver;
    }

    protected AgentDevice(@Nullable Guid agentId, LocalizedMessages message, Guid id, @NotNull TDriver driver) {
        super(id, message);
        this.agentId = agentId;
        this.driver = driver;
    }
    
    public Guid getAgentId() {
        return agentId;
    }

    public void setAgentId(Guid agentId) {
        // updating() must come before the assignment and update() after it, the same order
        // setSettings uses.
        this.updating();
        this.agentId = agentId;
        this.update();
    }
        
    public DeviceSettings getSettings() {
        return settings;
    }

    public void setSettings(@NotNull DeviceSettings settings) {
        this.updating();
        this.settings = settings;
        this.update();
    }

    public TDriver getDriver() {
        return driver;
    }

    public void afterCreated() {
    }

    public void afterSetup() {
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind deviceTestKind) {
        // Only failed is called, so callers of the default implementation never receive an
        // AgentOkResult.
        callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Device_test_not_supported)));
    }

    public boolean isAgentDevice() { return true; }

    /**
     * Устройство считается внешним, если его настройки — {@link ExternalDeviceSettings}.
     */
    public boolean isExternal() {
        return settings != null && settings instanceof ExternalDeviceSettings;
    }
    
    public String getFriendlyName() {
        // Возвращаем локализованное имя
        return getName();
    }

    public abstract String getDeviceName();
    
    public abstract void detachAndMarkDeleted();  
    
    @Override
    protected String toStringOverride() {
        // Produces text such as "<base> {'Name', agentId=<guid>, driver=<driver>}".
        return String.format("%s {'%s', agentId=%s, driver=%s}",                              
                super.toStringOverride(),
                getName(),            
                agentId,
                driver);
    }  
}
