package resto.monitoring;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.config.PropertyPrinter;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import sun.security.action.GetPropertyAction;

/**
 * Provides log4j properties as MBean JMX. Intended for dynamic log level changing (for concrete categories)
 * by JMX client.
 *
 */
@ManagedResource(description = "Managing of log4j loggers")
public class Log4jConfig {
    /**
     * Read once at class load; the property printer output is split on this platform separator.
     */
    private static final String LINE_SEPARATOR = AccessController.doPrivileged(
        new GetPropertyAction("line.separator")
    );

    /**
     * Set logging level for specified logger (specific category)
     * @param category name of category
     * @param level new level: one of  ERROR | INFO | WARN | DEBUG | TRACE | ALL
     */
    @ManagedOperation(description = "Set log level to logger")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name= "category", description = "name of logger (logger category)"),
            @ManagedOperationParameter(name= "level", description = "level (ERROR, INFO, WARN, DEBUG, TRACE, ALL)"),
    })
    public void setLogger(String category, String level) {
       // An unrecognized level string is turned into DEBUG by Level.toLevel, so a typo silently
       // enables debug output rather than failing.
       LogManager.getLogger(category).setLevel(Level.toLevel(level));
    }

    /**
     * Get current Log4j properties including loggers, appenders etc.
     * @return array of strings presenting current log4j properties.
     */
    @ManagedAttribute
    public String[] getLog4jProperties() {

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The constructor itself prints the current configuration; the flush below is required
        // before reading the buffer.
        new PropertyPrinter(printWriter); // prints to writer
        printWriter.flush();

        // A trailing separator yields no empty last element because split drops trailing empty
        // strings.
        return writer.toString().split(LINE_SEPARATOR);
    }
}
