/*
 * Card processing driver that charges a room number and looks up the guest behind it over HTTP.
 * payOut and getCardInfo each build an argument object and pass it to callIntegrationService. That
 * method writes the object as UTF-8 XML under a "data" root and sends it to hostAddress with a
 * method name, timeout and protocol version. checkHttpResult then turns transport problems into
 * callback failures. The reply XML is parsed, and its success flag decides whether the callback
 * completes or fails. A null stream from callIntegrationService means the call is already over,
 * with the callback failed if one was given.
 */
package resto.front.card_processing.hoist;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntitiesCutoffStrategies;
import resto.db.InternalEntitiesCache;
import resto.db.XMLConverter;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDriver;
import resto.utils.log4j.RestoLogger;
import resto.xml.XmlOutputStreamFactory;

@DataClass
public class HoistDriver extends CardProcessingDriver {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHARGE_INQUIRY_METHOD = "chargeinquiry";
    private static final String CHARGE_REQUEST_METHOD = "chargerequest";
    /**
     * Sent with every request, next to the method name, to HttpHelper.sendHttpRequest.
     */
    private static final int HOIST_INTEGRATION_PROTOCOL_VERSION = 1;


    /**
     * Destination of every request; it has no default here and is set through setHostAddress.
     */
    private String hostAddress;

    /**
     * Passed to HttpHelper as the connect timeout; it is 0 until setConnectTimeoutInMs is called.
     */
    private int connectTimeoutInMs;

    /**
     * Terminal identifier sent in every request; it defaults to "001" and has no setter in this
     * class.
     */
    private String terminalID = "001";

    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return "Процессинг Hoist";
    }

    @Override
    public String getAgentModel() {
        throw RestoException.format("Hoist driver cannot be created on service.");
    }

    @Override
    public String getDriverName() {
        throw RestoException.format("Hoist driver cannot be created on service.");
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setConnectTimeoutInMs(int connectTimeout) {
        connectTimeoutInMs = connectTimeout;
    }

    public int getConnectTimeoutInMs() {
        return connectTimeoutInMs;
    }

    /**
     * Sends a charge whose request holds the given card and one HoistTransaction. That transaction
     * is built from this driver's terminalID and from the transaction's date, sum and own card. A
     * success reply completes the callback with a HoistPaymentResult holding the reply's timestamp
     * and sum. HoistPaymentItem uses this method for both normal and storno transactions.
     */
    public void payOut(HoistCard card, HoistCardTransaction trans, Callback<AgentOkDeviceResult> callback) {

        HoistRequestArgs args = new HoistRequestArgs(card);
        HoistTransaction reqestTrans = new HoistTransaction(terminalID, trans.getDate(), trans.getHoistCard(), trans.getSum());
        args.getTransactions().add(reqestTrans);

        HoistRequestResult hoistResult;
        try {
            // Returns null after it has already failed the callback, so the callback is not failed
            // twice.
            final InputStream callResultStream = callIntegrationService(args, CHARGE_REQUEST_METHOD, callback);
            if (callResultStream == null)
                return;

            // Parses the reply into a HoistRequestResult using the same by-value cached-entity
            // cutoff strategy that getRequestBuff uses for writing.
            hoistResult = XMLConverter.INSTANCE.deserialize(
                    HoistRequestResult.class,
                    new InputSource(callResultStream),
                    new HashMap<>(),
                    null,
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy()
            );

        } catch (Exception e) {
            // A bad response body fails the callback here.
            LOG.warn.format(e, "Desrialization error");
            callback.failed(new AgentErrorResult("Desrialization error: " + e));
            return;
        }

        // Reached only after a successful parse; a reply that parses but reports failure still
        // fails the callback, in the else branch.
        if (hoistResult.isSuccess()) {

            callback.completed(
                    new HoistPaymentResult(
                            getDevice().getId(),
                            hoistResult.getTimestamp(),
                            hoistResult.getSumma()
                    )
            );
        } else {
            // The reason joins description and details with a space, for example "Declined" and
            // "closed" give "Declined closed"; a null part prints as "null".
            callback.failed(new AgentErrorResult(hoistResult.getOperationDescr() + " " + hoistResult.getOperationDetails()));
        }
    }

    /**
     * Queries the guest for a room number, stamping the inquiry with the current time and this
     * driver's terminalID. A success reply completes the callback with a HoistClientInoResult
     * holding the reply's name; a failure reply fails it with the description and details joined
     * by a space.
     */
    public void getCardInfo(HoistCard card, Callback<AgentOkDeviceResult> callback) {

        HoistInquiryArgs args = new HoistInquiryArgs(this.terminalID, new Date(), card);

        HoistInquiryResult hoistResult;
        try {
            final InputStream callResultStream = callIntegrationService(args, CHARGE_INQUIRY_METHOD, callback);
            // Null means callIntegrationService has already failed the callback, so returning here
            // avoids reporting the failure twice.
            if (callResultStream == null)
                return;

            hoistResult = XMLConverter.INSTANCE.deserialize(
                    HoistInquiryResult.class,
                    new InputSource(callResultStream),
                    new HashMap<>(),
                    null,
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy()
            );

        } catch (Exception e) {
            // A bad response body is logged and fails the callback here.
            LOG.warn.format(e, "Desrialization error");
            callback.failed(new AgentErrorResult("Desrialization error: " + e));
            return;
        }

        if (hoistResult.isSuccess()) {

            callback.completed(
                    new HoistClientInoResult(
                            getDevice().getId(),
                            hoistResult.getName()
                    )
            );
        } else {
            callback.failed(new AgentErrorResult(hoistResult.getOperationDescr() + " " + hoistResult.getOperationDetails()));
        }
    }


    /**
     * Writes the value as an XML document with the root element "data", using the value's runtime
     * class, into a StringWriter. It then encodes the text as UTF-8 bytes to match the encoding
     * declared in the document header.
     */
    private byte[] getRequestBuff(Object value) throws XMLStreamException {

        final StringWriter writer = new StringWriter();
        final XMLStreamWriter xmlWriter = XmlOutputStreamFactory.createWriter(writer);

        xmlWriter.writeStartDocument("UTF-8", "1.0");

        XMLConverter.INSTANCE.writeWithTag(
                value.getClass(),
                xmlWriter,
                value,
                "data",
                new InternalEntitiesCache(),
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy()
        );

        // writeEndDocument closes any open tags; both calls must run before writer.toString() so
        // the text is complete.
        xmlWriter.writeEndDocument();
        xmlWriter.close();

        return writer.toString().getBytes(Charset.forName("UTF-8"));
    }


    /**
     * Returns true only when the HTTP call succeeded and returned a body. When a callback is
     * given, every false return first fails that callback with the reason. With a null callback it
     * returns false before looking at the result.
     */
    private boolean checkHttpResult(
            Callback<AgentOkDeviceResult> callback,
            HttpRequestResult result
    ) {

        if (callback == null)
            return false;

        if (result == null) {
            callback.failed(new AgentErrorResult("HttpRequestResult not defined"));
            return false;
        }

        if (!result.isSuccess()) {
            callback.failed(new AgentErrorResult(result.getError() + " " + result.getErrorDetails()));
            return false;
        }

        if (result.getResponse() == null) {
            callback.failed(new AgentErrorResult("Integration service response is null"));
            return false;
        }

        return true;
    }


    /**
     * Sends args as XML under methodName and returns the response bytes as a stream, or null once
     * the call has failed. Serialization and send errors are caught and logged here, and are
     * passed on to the callback when there is one.
     */
    private InputStream callIntegrationService(
            Object args,
            String methodName,
            Callback<AgentOkDeviceResult> callback
    ) {

        HttpRequestResult httpResult;
        try {

            final byte[] requestBuff = getRequestBuff(args);


            httpResult = HttpHelper.sendHttpRequest(
                    hostAddress, methodName,
                    connectTimeoutInMs,
                    HOIST_INTEGRATION_PROTOCOL_VERSION,
                    requestBuff
            );

        } catch (Exception e) {
            final String errStr = "Error on call iikoIntegrationService: " + e;
            LOG.error(errStr);
            if (callback != null)
                callback.failed(new AgentErrorResult(errStr));
            return null;
        }

        if (!checkHttpResult(callback, httpResult))
            return null;

        // The response is already held in memory as bytes, so closing this stream has no effect.
        return new ByteArrayInputStream(httpResult.getResponse());
    }


}
