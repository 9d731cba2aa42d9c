/*
 * Offers two JMX actions that run a system command and return its standard output as text: ping
 * for a given host and systeminfo. Both go through exec, which starts the process and reads its
 * output stream with FileUtil.
 */
package resto.monitoring;

import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.utils.FileUtil;

@ManagedResource
public class WindowsTools {

    @ManagedOperation
    @ManagedOperationParameters(
            @ManagedOperationParameter(name = "host", description = "Remote host to ping")
    )
    public String ping(String address) throws IOException {
        // Null, blank and values starting with "-" or "/" are rejected, so the argument is taken
        // as a host and not as a command option.
        if (address == null || address.trim().isEmpty() || address.startsWith("-") || address.startsWith("/")) {
            throw new IllegalArgumentException("Invalid host: " + address);
        }
        return exec("ping", address);
    }

    @ManagedAttribute
    public String getSystemInfo() throws IOException {
        return exec("systeminfo");
    }

    /**
     * The command is passed as an array, so each element is a separate process argument with no
     * shell parsing. Only standard output is read, decoded with the platform default charset.
     */
    private static String exec(String... commandLine) throws IOException {
        return FileUtil.loadReader(new InputStreamReader(Runtime.getRuntime().exec(commandLine).getInputStream()));
    }
}
