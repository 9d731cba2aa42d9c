package resto.devices.agent;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.devices.AgentDevice;

/**
 * Effective settings objects for a particular installed device (in the sense resto.devices.api.Device)
 * <p>
 * Effective means that they are used by the standing program, after the resto.devices.api.Device and
 * resto.devices.api.DeviceDriver were already initialized.
 */
@DataClassEntityField
public abstract class DeviceSettings {

	/** name of the driver of the device */
	@DefaultNull
	String javaDriver;
	
	/** basically equals {@link resto.devices.AgentDevice#deviceName} */
	String javaDevice;

	/** user given name */
	@DefaultNull
	String friendlyName;

	/** whether to auto-run driver on programm startup */
	@DefaultBool(true)
	boolean autorun;
	
	public void setJavaDriver(String javaDriver) {
		this.javaDriver = javaDriver;
	}
	
	public void setJavaDevice(String javaDevice) {
		this.javaDevice = javaDevice;
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	public String getJavaDriver() {
		return javaDriver;
	}
	
	public String getJavaDevice() {
		return javaDevice;
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}

	public boolean isAutorun() {
		return autorun;
	}

	protected DeviceSettings() {
	}

	/**
	 * Subclasses that take an autorun flag pass it here; the no-argument constructor leaves it
	 * false in memory.
	 */
	protected DeviceSettings(boolean autorun) {
		this.autorun = autorun;
	}
	
	/** fill the fields necessary for part of this superclass */
	public void setupSettings( AgentDevice agentDevice )
	{
		// Calls getDriver() on the device, so a device with no driver makes this throw before the
		// friendly name is set.
		setJavaDevice( agentDevice.getDeviceName() );
		setJavaDriver( agentDevice.getDriver().getDriverName() );
		setFriendlyName( agentDevice.getName() );
	}

    /**
     * Two settings are equal only when they are the same concrete class and every base field
     * matches, so a subclass with identical base fields never equals its parent type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceSettings that = (DeviceSettings) o;
        return autorun == that.autorun &&
                Objects.equals(javaDriver, that.javaDriver) &&
                Objects.equals(javaDevice, that.javaDevice) &&
                Objects.equals(friendlyName, that.friendlyName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields compared in equals, so equal settings always hash alike;
        // keep both lists in step when adding a field.
        return Objects.hash(javaDriver, javaDevice, friendlyName, autorun);
    }

    /**
     * Leaves out autorun, so two settings differing only in autorun print the same.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("friendlyName", friendlyName)
            .add("javaDriver", javaDriver)
            .add("javaDevice", javaDevice)
            .toString();
    }
}
