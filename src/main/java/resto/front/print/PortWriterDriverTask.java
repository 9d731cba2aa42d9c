/*
 * Agent task that carries text to a port writer, either as given or as Base64 of the text's bytes
 * in a chosen code page. An optional flag marks whether the caller waits for completion.
 */
package resto.front.print;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class PortWriterDriverTask extends AgentTask<AgentOkResult> {
    private String codePage;
    
    String byteStream;
    
    @DefaultBool(false)
    boolean waitForCompletion;

    protected PortWriterDriverTask() {}

    public PortWriterDriverTask(final String data, final boolean base64, final Guid deviceId) throws Exception {
        super(deviceId);
        // When base64 is false the data is stored unchanged and no charset is used.
        if (!base64) {
            this.byteStream = data;
            return;
        }
        final Base64 base64Codec = new Base64();
        // The text is encoded to cp866 bytes, the bytes are Base64-encoded, and the result is
        // stored as a String.
        byteStream = new String(base64Codec.encode(data.getBytes(PortWriterDriver.BASE64_CHARSET)), PortWriterDriver.BASE64_CHARSET);
    }
    
    /**
     * Records the code page even when base64 is false, so the task always carries it.
     */
    public PortWriterDriverTask(final String data, final boolean base64, final Guid deviceId, final String codepage) throws Exception {
        super(deviceId);
        codePage = codepage;
        if (!base64) {
            this.byteStream = data;
            return;
        }
        
        final Base64 base64Codec = new Base64();
        try {
            byteStream = new String(base64Codec.encode(data.getBytes(codepage)), codepage);
        } catch (UnsupportedEncodingException ex) {
            // If the JVM does not know the given code page, the bytes fall back to cp866 instead
            // of failing the task.
            byteStream = new String(base64Codec.encode(data.getBytes(PortWriterDriver.BASE64_CHARSET)), PortWriterDriver.BASE64_CHARSET);
        }
    }    
    
    public PortWriterDriverTask(final String data, final boolean base64, final Guid deviceId, final String codepage, final boolean waitForCompletion) throws Exception {
        // Delegates all encoding to the four-argument constructor, then sets the flag that
        // otherwise defaults to false.
        this(data, base64, deviceId, codepage);
        this.waitForCompletion = waitForCompletion;
    }
}
