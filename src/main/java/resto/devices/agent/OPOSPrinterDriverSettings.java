/*
 * Printer settings naming a printer and giving widths for three fonts; there is only a protected
 * no-arg constructor, and equality needs the exact same class, equal shared fields, equal widths
 * and an equal name.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class OPOSPrinterDriverSettings extends DeviceSettings
{
	String printerName;
	int font0Width;
	int font1Width;
	int font2Width;

	protected OPOSPrinterDriverSettings() {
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
		OPOSPrinterDriverSettings that = ( OPOSPrinterDriverSettings ) o;
		return font0Width == that.font0Width && font1Width == that.font1Width && font2Width == that.font2Width && Objects.equals( printerName, that.printerName );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( super.hashCode(), printerName, font0Width, font1Width, font2Width );
	}
}
