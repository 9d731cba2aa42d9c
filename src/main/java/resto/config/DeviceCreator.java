/*
 * Builds agent devices from configuration names by pairing a freshly constructed driver with a
 * device wrapper. A single eagerly created instance fills two string-keyed tables once in its
 * constructor: one of driver factories and one of device factories. After that it only reads them.
 * createDevice checks both names, builds the driver, then hands it to the device factory, which
 * casts it to the driver type that device needs. A driver name and a device name must therefore be
 * chosen as a compatible pair.
 */
package resto.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.devices.AgentDevice;
import resto.devices.AgentDriver;
import resto.devices.Camera;
import resto.devices.CameraDriver;
import resto.devices.CashRegister;
import resto.devices.PowerDevice;
import resto.devices.PowerDeviceDriver;
import resto.devices.PrinterDevice;
import resto.front.card_processing.CardProcessingDevice;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.plastek.PlastekDriver;
import resto.front.card_processing.pulsar.PulsarDriver;
import resto.front.cashdrawer.CashDrawerDevice;
import resto.front.cashdrawer.CashDrawerDeviceDriver;
import resto.front.cashdrawer.drivers.OPOSCashDrawerDriver;
import resto.front.customer_display.CustomerDisplayDevice;
import resto.front.customer_display.CustomerDisplayDriver;
import resto.front.customer_display.FV2029Driver;
import resto.front.customer_display.OposCustomerDisplayDriver;
import resto.front.print.ArtSoftFiscalRegisterDriver;
import resto.front.print.AtolDriver;
import resto.front.print.AtolPrinterDriver;
import resto.front.print.AzimuthPrimDriver;
import resto.front.print.BP41PrinterDriver;
import resto.front.print.BtpR580IIDriver;
import resto.front.print.CashServerDriver;
import resto.front.print.CheckboxDriver;
import resto.front.print.CheckwayDriver;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.ChequePrinterNullDriver;
import resto.front.print.CitizenCTSxxxDriver;
import resto.front.print.DatecsDriver;
import resto.front.print.EmpirijaDriver;
import resto.front.print.EpsonT88Driver;
import resto.front.print.EpsonTMU220Driver;
import resto.front.print.EpsonTMU295Driver;
import resto.front.print.EscPosPrinterDriver;
import resto.front.print.IcsDriver;
import resto.front.print.IksSpsDriver;
import resto.front.print.Maria301Driver;
import resto.front.print.Mercury130Driver;
import resto.front.print.MercuryDriver;
import resto.front.print.MstarTKDriver;
import resto.front.print.OPOSPrinterDriver;
import resto.front.print.OPOSRegisterDriver;
import resto.front.print.PilotFP410KDriver;
import resto.front.print.PosiflexDriver;
import resto.front.print.PrimFRDriver;
import resto.front.print.PrinterDriver;
import resto.front.print.PrinterNullDriver;
import resto.front.print.SMxxxDriver;
import resto.front.print.SP298Driver;
import resto.front.print.SPrintTM200Driver;
import resto.front.print.SPrintTM200SimpleDriver;
import resto.front.print.SPxxxDriver;
import resto.front.print.Shtrih600Driver;
import resto.front.print.ShtrihDriver;
import resto.front.print.ShtrihFRFDriver;
import resto.front.print.SparkDriver;
import resto.front.print.SparkFnDriver;
import resto.front.print.TSPxxxDriver;
import resto.front.print.TsplPrinterDriver;
import resto.front.print.UnisystemDriver;
import resto.front.print.WindowsPrinterDriver;
import resto.front.scale.ScaleDevice;
import resto.front.scale.ScaleDeviceDriver;
import resto.front.scale.scales.CASScaleDriver;
import resto.front.scale.scales.DigiScaleDriver;
import resto.front.scale.scales.MassaScaleDriver;
import resto.front.scale.scales.ScaleNullDriver;
import resto.front.scale.scales.ShtrihPrintScaleDriver;
import resto.front.scale.scales.ShtrihScaleDriver;

public class DeviceCreator
{
	/**
	 * Created during class initialization, so the registrations in the private constructor run
	 * exactly once, before getInstance can return.
	 */
	private static DeviceCreator ourInstance = new DeviceCreator();

	public static DeviceCreator getInstance()
	{
		return ourInstance;
	}

	/**
	 * Maps the driver name used in configuration to a constructor reference. Each lookup builds a
	 * new driver instance, so devices never share a driver object through this table.
	 */
	private final Map<String, CreateDriver> mapDrivers = new HashMap<>();
	/**
	 * Maps a device kind name to a factory that wraps an already built driver. Keys here are
	 * independent of the driver keys.
	 */
	private final Map<String, CreateDevice> mapDevices = new HashMap<>();

	private interface CreateDriver
	{
		AgentDriver create();
	}

	/**
	 * Receives the driver as the general AgentDriver type. Each implementation narrows it with a
	 * cast to the driver type its device constructor takes.
	 */
	private interface CreateDevice
	{
		AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName);
	}

	private DeviceCreator()
	{
		// Keys are matched exactly by HashMap string equality, so spelling and case must match the
		// configured value character for character.
		mapDrivers.put("OPOSPrinterDriver", OPOSPrinterDriver::new);
		mapDrivers.put("PosiflexDriver", PosiflexDriver::new);
		// Two keys can share one constructor: ComstarDriver and PosiflexDriver both produce a
		// PosiflexDriver instance.
		mapDrivers.put("ComstarDriver", PosiflexDriver::new);
		mapDrivers.put("SP298Driver", SP298Driver::new);
		mapDrivers.put("SPxxxDriver", SPxxxDriver::new);
		mapDrivers.put("TSPxxxDriver", TSPxxxDriver::new);
		mapDrivers.put("SMxxxDriver", SMxxxDriver::new);
		mapDrivers.put("EscPosPrinterDriver", EscPosPrinterDriver::new);
		mapDrivers.put("EpsonT88Driver", EpsonT88Driver::new);
		mapDrivers.put("EpsonTMU220Driver", EpsonTMU220Driver::new);
		mapDrivers.put("EpsonTMU295Driver", EpsonTMU295Driver::new);
		mapDrivers.put("SPrintTM200Driver", SPrintTM200Driver::new);
		mapDrivers.put("BtpR580IIDriver", BtpR580IIDriver::new);
		mapDrivers.put("CheckwayDriver", CheckwayDriver::new);
		mapDrivers.put("AtolPrinterDriver", AtolPrinterDriver::new);
		mapDrivers.put("CitizenCTSxxxDriver", CitizenCTSxxxDriver::new);
		mapDrivers.put("SPrintTM200SimpleDriver", SPrintTM200SimpleDriver::new);
		mapDrivers.put("WindowsPrinterDriver", WindowsPrinterDriver::new);
		// The key VideoDriver yields a CameraDriver. That is the type the CameraDevice factory
		// below casts to, so the two names work as a pair.
		mapDrivers.put("VideoDriver", CameraDriver::new);
		mapDrivers.put("ShtrihDriver", ShtrihDriver::new);
		// The key puts FRF after Driver while the class name puts it before, so configuration must
		// use ShtrihDriverFRF.
		mapDrivers.put("ShtrihDriverFRF", ShtrihFRFDriver::new);
		mapDrivers.put("PrimFRDriver", PrimFRDriver::new);
		mapDrivers.put("AzimuthPrimDriver", AzimuthPrimDriver::new);
		mapDrivers.put("PilotFP410KDriver", PilotFP410KDriver::new);
		mapDrivers.put("Maria301Driver", Maria301Driver::new);
		mapDrivers.put("ArtSoftFiscalRegisterDriver", ArtSoftFiscalRegisterDriver::new);
		mapDrivers.put("CheckboxDriver", CheckboxDriver::new);
		mapDrivers.put("SparkDriver", SparkDriver::new);
		mapDrivers.put("SparkFnDriver", SparkFnDriver::new);
		mapDrivers.put("DatecsDriver", DatecsDriver::new);
		mapDrivers.put("MercuryDriver", MercuryDriver::new);
		mapDrivers.put("MstarTKDriver", MstarTKDriver::new);
		mapDrivers.put("Mercury130Driver", Mercury130Driver::new);
		mapDrivers.put("AtolDriver", AtolDriver::new);
		mapDrivers.put("IcsDriver", IcsDriver::new);
		mapDrivers.put("IksSpsDriver", IksSpsDriver::new);
		mapDrivers.put("EmpirijaDriver", EmpirijaDriver::new);
		mapDrivers.put("OPOSRegisterDriver", OPOSRegisterDriver::new);
		mapDrivers.put("UnisystemDriver", UnisystemDriver::new);
		mapDrivers.put("CashServerDriver", CashServerDriver::new);
		mapDrivers.put("FV2029Driver", FV2029Driver::new);
		// The key has no Driver suffix, unlike the class it builds.
		mapDrivers.put("OposCustomerDisplay", OposCustomerDisplayDriver::new);
		mapDrivers.put("PlastekDriver", PlastekDriver::new);
		mapDrivers.put("PulsarDriver", PulsarDriver::new);
		mapDrivers.put("CASScaleDriver", CASScaleDriver::new);
		mapDrivers.put("MassaScaleDriver", MassaScaleDriver::new);
		mapDrivers.put("ShtrihScaleDriver", ShtrihScaleDriver::new);
		mapDrivers.put("ShtrihPrintScaleDriver", ShtrihPrintScaleDriver::new);
		mapDrivers.put("DigiScaleDriver", DigiScaleDriver::new);
		mapDrivers.put("Shtrih600Driver", Shtrih600Driver::new);
		mapDrivers.put("OPOSCashDrawerDriver", OPOSCashDrawerDriver::new);
		mapDrivers.put("PowerDeviceDriver", PowerDeviceDriver::new);
		mapDrivers.put("ChequePrinterNullDriver", ChequePrinterNullDriver::new);
		mapDrivers.put("PrinterNullDriver", PrinterNullDriver::new);
		mapDrivers.put("ScaleNullDriver", ScaleNullDriver::new);
		mapDrivers.put("TsplPrinterDriver", TsplPrinterDriver::new);
		// The key is spelled Bp41 with a lowercase p, while the class is BP41PrinterDriver.
		mapDrivers.put("Bp41PrinterDriver", BP41PrinterDriver::new);

		// Casts the driver to ChequePrinterDriver twice: once to pass it in and once to read its
		// default paper width. Every other constructor argument is a fixed literal or a new empty
		// list.
		mapDevices.put("CashRegister", new CreateDevice()
		{
			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver,
                    String friendlyName)
			{
				return new CashRegister(
						agentId,
                        deviceId,
                        (ChequePrinterDriver) driver,
                        friendlyName,
                        999,
                        ((ChequePrinterDriver) driver).getDefaultPaperWidth(),
                        true,
                        false,
                        new ArrayList<>(),
                        false);
			}
		});

		mapDevices.put("PrinterDevice", new CreateDevice()
		{
			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName)
			{
				return new PrinterDevice(agentId, deviceId, (PrinterDriver) driver, friendlyName);
			}
		});

		mapDevices.put("CameraDevice", new CreateDevice()
		{
			@Override
			public AgentDevice create(final Guid agentId, final Guid deviceId, final AgentDriver driver,
                    final String friendlyName)
			{
				return new Camera(agentId, deviceId, (CameraDriver)driver, friendlyName);
			}
		});

        // Passes null as the last constructor argument. The ScaleDevice and PowerDevice factories
        // below do the same.
        mapDevices.put("CustomerDisplay", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new CustomerDisplayDevice(agentId, deviceId, (CustomerDisplayDriver)driver, friendlyName, null);
            }
        });

		mapDevices.put("CardProcessing", new CreateDevice() {

			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver,
					String friendlyName) {
				return new CardProcessingDevice(agentId, deviceId, (CardProcessingDriver)driver, friendlyName);
			}
		});

		mapDevices.put("ScaleDevice", new CreateDevice() {

			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
				return new ScaleDevice(agentId, deviceId, (ScaleDeviceDriver)driver, friendlyName, null);
			}
		});

		mapDevices.put("CashDrawerDevice", new CreateDevice() {

			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
				return new CashDrawerDevice(agentId, deviceId, (CashDrawerDeviceDriver)driver, friendlyName);
			}
			
		});

		mapDevices.put("PowerDevice", new CreateDevice() {
			@Override
			public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName)
			{
				return new PowerDevice(agentId, deviceId, (PowerDeviceDriver)driver, friendlyName, null);
			}
		});
	}

	/**
	 * Resolves both names before building anything. It creates a new driver through its registered
	 * constructor, then returns the device made by the device factory around that driver. For
	 * example, ("CameraDevice", "VideoDriver", agent, device, "Hall") builds a CameraDriver and
	 * returns a Camera wrapping it with the name "Hall".
	 */
	public AgentDevice createDevice(String deviceName, String driverName, Guid agentId, Guid deviceId, String friendlyName)
	{
		RestoExecutor ex = RestoServiceLocator.get(RestoExecutor.class);
		// The context check runs before any table lookup or driver construction.
		ex.assertInsideContext();

		// A null driverName also ends here, because no null key is ever registered. The message
		// then reads Unknown driver 'null'.
		if (!mapDrivers.containsKey(driverName))
		{
			throw RestoException.format("Unknown driver '%s'", driverName);
		}

		// The device name is validated before the driver is built, so an unknown device name
		// leaves no driver instance behind.
		if (!mapDevices.containsKey(deviceName))
		{
			throw RestoException.format("Unknown device '%s'", deviceName);
		}

		AgentDriver driver = mapDrivers.get(driverName).create();
		// This check runs only when the JVM has assertions enabled.
		assert driver != null;

		// If the driver does not match the type the chosen device factory casts to, this call
		// throws ClassCastException after the driver has already been built.
		return mapDevices.get(deviceName).create(agentId, deviceId, driver, friendlyName);
	}
}
