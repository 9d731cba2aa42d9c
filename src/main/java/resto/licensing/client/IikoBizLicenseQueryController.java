/*
 * Builds the JAX-WS client service for the license query endpoint and hands out proxies for
 * IIikoBizLicenseQueryService. A static block works out the WSDL location once, when the class
 * loads. The no-argument constructor passes that location and a fixed service name to Service, and
 * the two-argument constructor lets callers supply both. Callers construct an instance, then call
 * one of the getter methods to get a port proxy.
 */
package resto.licensing.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The no-argument constructor passes the URL built in the static block, not this wsdlLocation
 * attribute.
 */
@WebServiceClient(name = "iikoBizLicenseQueryController", targetNamespace = "http://tempuri.org/", wsdlLocation = "http://localhost:8025/IikoBizLicenseQuery?wsdl")
public class IikoBizLicenseQueryController extends Service {

    /**
     * Stays null if the WSDL URL could not be built.
     */
    private final static URL IIKOBIZLICENSEQUERYCONTROLLER_WSDL_LOCATION;
    private final static Logger LOGGER = Logger.getLogger(IikoBizLicenseQueryController.class.getName());

    static {
        // Starts as null so the final field is still assigned when URL construction throws.
        URL url = null;
        // The WSDL name resolves against this class's own resource URL, so
        // .../resto/licensing/client/IikoBizLicenseQueryController.class gives
        // .../resto/licensing/client/IikoBizLicenseQuery.wsdl, in a directory or inside a jar.
        try {
            // the WSDL is bundled next to this class
            url = new URL(IikoBizLicenseQueryController.class
                    .getResource(IikoBizLicenseQueryController.class.getSimpleName() + ".class"),
                    "IikoBizLicenseQuery.wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged, so class loading goes on with a null location.
            LOGGER.warning("Failed to create URL for the wsdl Location");
            LOGGER.warning(e.getMessage());
        }
        // A static final field must be assigned exactly once, so this single assignment comes
        // after the try.
        IIKOBIZLICENSEQUERYCONTROLLER_WSDL_LOCATION = url;
    }

    /**
     * Lets callers point at another WSDL; the service name must match a service declared in it.
     */
    public IikoBizLicenseQueryController(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * The QName must match the service name in the bundled WSDL.
     */
    public IikoBizLicenseQueryController() {
        super(IIKOBIZLICENSEQUERYCONTROLLER_WSDL_LOCATION,
                new QName("http://tempuri.org/", "iikoBizLicenseQueryController"));
    }
    
    /**
     *
     * @return
     *     returns IIikoBizLicenseQueryService
     */
    @WebEndpoint(name = "BasicHttpBinding_IIikoBizLicenseQueryService")
    public IIikoBizLicenseQueryService getBasicHttpBindingIIikoBizLicenseQueryService() {
        // The port name must match a port in the WSDL, whose address is where the proxy sends
        // requests.
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IIikoBizLicenseQueryService"),
                IIikoBizLicenseQueryService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IIikoBizLicenseQueryService
     */
    @WebEndpoint(name = "BasicHttpBinding_IIikoBizLicenseQueryService")
    public IIikoBizLicenseQueryService getBasicHttpBindingIIikoBizLicenseQueryService(WebServiceFeature... features) {
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IIikoBizLicenseQueryService"),
                IIikoBizLicenseQueryService.class, features);
    }

}
