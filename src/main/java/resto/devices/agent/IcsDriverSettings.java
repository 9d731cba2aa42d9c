/*
 * Settings with a serial port number and baud rate, set by the public constructor along with the
 * autorun flag; equality needs the exact same class, the same shared fields and both numbers.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class IcsDriverSettings extends DeviceSettings
{
	int portNumber;
	int baudRate;

	protected IcsDriverSettings() {
	}

	public IcsDriverSettings(boolean autorun, int portNumber, int baudRate) {
		super(autorun);
		this.portNumber = portNumber;
		this.baudRate = baudRate;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		if( o == null || getClass() != o.getClass() )
			return false;
		if( !super.equals( o ) )
			return false;
		IcsDriverSettings that = ( IcsDriverSettings ) o;
		return portNumber == that.portNumber && baudRate == that.baudRate;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( super.hashCode(), portNumber, baudRate );
	}
}
