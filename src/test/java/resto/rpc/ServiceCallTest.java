/*
 * Exercises a service method call in-process instead of over HTTP. A method caller is looked up in
 * the registry, its arguments are parsed from an XML string by a ServiceParamsReader, the call
 * runs inside a service locator, and the wrapped result is written back as XML. read must come
 * before call, because call uses the argument map and special args that the reader has already
 * parsed. The registry is filled once in the static block, so every test can look up any
 * registered service. Tests check the output with the RESULT pattern, which captures the numeric
 * returnValue of a successful answer.
 */
package resto.rpc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.RestoExecutor;
import resto.db.AsyncEntityManager;
import resto.db.AsyncEntityManagerUtilImpl;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.monitoring.activity.RequestInfoFactory;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/** Вызов метода сервиса так, как его выполняет ServicesServlet: поиск, чтение аргументов из XML, вызов, XML результата. */
public class ServiceCallTest {
    /**
     * Argument parsing and the locator in call share one entity manager, so entities read from
     * arguments resolve through the same manager that the call uses.
     */
    private static final EntityManager ENTITY_MANAGER = new AsyncEntityManager();

    /** Сайд-эффекты (кэш клиента, лицензия, watchdog) клиент не запрашивает. */
    private static final ServiceMethodCallerUtility NO_SIDE_EFFECTS = new ServiceMethodCallerUtility() {
        public void updateLicenseConnections(String ids, ServiceMethodCallInfo callInfo) {
            throw new UnsupportedOperationException();
        }

        // Returns an info whose three parts are all null, so the written result carries no
        // side-effect data; the other two members throw, so any path that reaches them fails at
        // once.
        public ServiceResultSideEffectsInfo getSideEffectsInfo(ServiceMethodCaller methodCaller, ServiceParamsReader paramsReader) {
            return new ServiceResultSideEffectsInfo(null, null, null);
        }

        public ServiceResultSideEffectsInfo getSideEffectsInfo(ServiceMethodCaller methodCaller, HttpHeaders headers) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * DOTALL is not set, so .* cannot cross line breaks, and the output must be a single line to
     * match. Group 1 takes only digits, so a negative or non-numeric return value does not match.
     */
    private static final Pattern RESULT = Pattern.compile("<result><resultStatus>SUCCESS</resultStatus>.*<returnValue>(\\d+)</returnValue>.*");

    static {
        // Registration has to happen before the first getServiceCaller lookup; static
        // initialisation runs before any test method.
        ServicesRegistry.INSTANCE.registerAllServices();
    }

    private static ServiceMethodCaller method(String service, String method) {
        return ServicesRegistry.INSTANCE.getServiceCaller(service).getMethodCaller(method);
    }

    /**
     * The reader takes the argument names from the caller, so the XML elements are matched to the
     * caller's parameters by name.
     */
    private static ServiceParamsReader read(ServiceMethodCaller caller, String xml) {
        ServiceParamsReader reader = new ServiceParamsReader(caller.getMethod(), caller.getArgumentNames(),
                XmlInputStreamFactory.createReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), ENTITY_MANAGER);
        // read() consumes the XML stream and throws RestoException when a required argument is
        // absent, as lookupAndRequiredArgs shows; the reader is returned only after a successful
        // read.
        reader.read();
        return reader;
    }

    /** Вызов и запись результата в XML. */
    private static String call(ServiceMethodCaller caller, ServiceParamsReader reader) {
        StringWriter out = new StringWriter();
        // The locator is installed only while the lambda runs, so the call and the XML writing see
        // this entity manager and executor only inside it.
        RestoServiceLocator.runWithLocator(ServicesServletCallTest.locator(ENTITY_MANAGER, NO_SIDE_EFFECTS, new AsyncEntityManagerUtilImpl(), new RestoExecutor()), () -> {
            // Request info gets a fresh Guid and the declaring class's simple name and method
            // name; nulls and false fill the remaining fields.
            ServiceMethodCallResult result = caller.call(reader, RequestInfoFactory.createServiceCallRequest(Guid.next(),
                    caller.getMethod().getDeclaringClass().getSimpleName(), caller.getMethod().getName(), reader.getArgumentMap(), reader.getSpecialArgs(),
                    null, null, new Date(), null, false));
            // Passing the generic return type lets the wrapper serialise the result by its
            // declared type rather than its runtime class.
            ServiceResult serviceResult = ServiceResult.wrapResult(caller.getMethod().getGenericReturnType(),
                    result.getResult(), result.getSideEffects());
            try {
                XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(out);
                writer.writeStartElement("result");
                serviceResult.writeTo(writer);
                writer.writeEndElement();
                // Closing flushes the writer into out, so the StringWriter is complete when it is
                // read after runWithLocator returns.
                writer.close();
            } catch (Exception e) {
                // Checked XML exceptions cannot escape the lambda, so they are rethrown as a
                // RestoException.
                throw RestoException.rethrow(e);
            }
        });
        return out.toString();
    }

    /** Метод вне транзакции (@NotTransacted) и метод в транзакции в контексте RestoExecutor. */
    @Test
    public void calls() {
        ServiceMethodCaller caller = method("information", "getServerUnixTimeInMillis");
        // The unknown element is skipped, and clientType goes to the special args rather than to
        // the method arguments.
        ServiceParamsReader reader = read(caller, "<args><unknown><a/></unknown><clientType>BACK</clientType></args>");
        assertEquals("BACK", reader.getSpecialArg(SpecialArg.CLIENT_TYPE));
        // The start time is taken before the call, so the returned server time must fall between
        // the two readings; for example, before=1000, returned 1003 and end 1005 passes.
        long before = System.currentTimeMillis();
        Matcher xml = RESULT.matcher(call(caller, reader));
        assertTrue(xml.matches());
        long time = Long.parseLong(xml.group(1));
        assertTrue(time >= before && time <= System.currentTimeMillis());

        caller = method("users", "generateExternalPin");
        xml = RESULT.matcher(call(caller, read(caller, "<args/>")));
        assertTrue(xml.matches());
        // The pattern admits only digits, so this checks that the generated pin has exactly four
        // digits.
        assertEquals(4, xml.group(1).length());
    }

    @Test
    public void lookupAndRequiredArgs() {
        // An unknown service name or method name yields null rather than an exception.
        assertNull(ServicesRegistry.INSTANCE.getServiceCaller("noSuchService"));
        assertNull(ServicesRegistry.INSTANCE.getServiceCaller("information").getMethodCaller("noSuchMethod"));
        ServiceMethodCaller caller = method("information", "writeTimeDiagnosticsToServerLog");
        try {
            // Only delta is given, so reading fails with a message naming the missing
            // responseDuration.
            read(caller, "<args><delta>5</delta></args>");
            fail();
        } catch (RestoException e) {
            assertEquals("Required argument 'responseDuration' of InformationService.writeTimeDiagnosticsToServerLog is missing", e.getMessage());
        }
        ServiceParamsReader reader = read(caller, "<args><responseDuration>7</responseDuration><delta>5</delta></args>");
        // Arguments come back in the caller's argument-name order, converted to Long, not in XML
        // order: responseDuration=7 came first in the XML but sits second here.
        assertArrayEquals(new Object[] {5L, 7L}, reader.getArguments());
    }
}
