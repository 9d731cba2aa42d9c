package resto.devices;

import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

/**
 * A printer that prints nothing. It logs the text at debug level and reports success at once, so
 * the caller's callback still runs. The callback must not be null.
 */
public class NullPrinter implements IPrinterDevice {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Send text to null-printer " + text);
        }
        callback.completed(new AgentOkResult());
    }

    @Override
    public String getFriendlyName() {
        return "Null Printer";
    }

    @Override
    public int getFont0Width() {
        // All three fonts report the same width of 40.
        return 40;
    }

    @Override
    public int getFont1Width() {
        return 40;
    }

    @Override
    public int getFont2Width() {
        return 40;
    }

    /**
     * Each call returns a new instance.
     */
    public static IPrinterDevice getInstance() {
        return new NullPrinter();
    }
}
