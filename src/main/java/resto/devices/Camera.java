/*
 * Camera device driven by CameraDriver that records creation and deletion times and keeps a set of
 * other agent devices it is linked to. Constructing a camera stamps its creation time and saves it
 * immediately. Deletion stamps deleteTime before marking the entity deleted, and afterCreated
 * clears deleteTime again.
 */
package resto.devices;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.caller.Arg;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Camera extends AgentDevice<CameraDriver> {

    @DefaultNull
    private Date createTime;
    @DefaultNull
    private Date deleteTime;
    @Updatable
    @NotNull
    private Set<AgentDevice> spyDevices = new HashSet<AgentDevice>();

    protected Camera() {
    }

    /**
     * friendlyName is optional, so it may be null when passed to the base constructor.
     */
    public Camera(@Arg("agentId") Guid agentId, @Arg("deviceId") Guid deviceId,
                  @Arg("driver") CameraDriver driver, @Arg(value = "friendlyName", req = false) String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        this.createTime = new Date();
        this.deleteTime = null;
        save();
    }

    @Override
    public String getDeviceName() {
        return "CameraDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        this.deleteTime = new Date();
        markDeleted();
    }

    public Date getCreationTime() {
        return this.createTime;
    }

    public Date getDeleteTime() {
        return this.deleteTime;
    }

    /**
     * update() runs even when the device is already present, whereas removeDevice updates only if
     * something was actually removed.
     */
    public void addDevice(AgentDevice d) {
        spyDevices.add(d);
        this.update();
    }

    public void removeDevice(AgentDevice d) {
        if (spyDevices.remove(d))
            this.update();
    }

    public Set<AgentDevice> getSpyDevices() {
        // Returns a read-only view, so changes must go through addDevice or removeDevice, which
        // call update().
        return Collections.unmodifiableSet(spyDevices);
    }

    @Override
    public void afterCreated() {
        this.deleteTime = null;
        super.afterCreated();
    }

}
