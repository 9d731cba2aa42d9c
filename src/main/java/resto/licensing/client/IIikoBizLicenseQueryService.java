/*
 * Declares the SOAP port that callers use to query license status, with two operations that both
 * return an IikoBizLicenseQueryResult. Each takes a hardware id, license id and company name as
 * strings, and CheckRestriction also takes a restriction name and a decimal value. A proxy for
 * this interface comes from the service class's getPort methods, and JAX-WS maps each call to its
 * request and response wrapper classes.
 */
package resto.licensing.client;

import java.math.BigDecimal;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "IIikoBizLicenseQueryService", targetNamespace = "http://tempuri.org/")
@XmlSeeAlso({ObjectFactory.class})
public interface IIikoBizLicenseQueryService {

    // Uses wrapped document style: the three arguments become child elements of a GetLicenseStatus
    // element, and the GetLicenseStatusResult child of the response is unwrapped as the return
    // value; the action string is sent as the SOAPAction.
    @WebResult(name = "GetLicenseStatusResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "GetLicenseStatus", targetNamespace = "http://tempuri.org/", className = "resto.licensing.client.GetLicenseStatus")
    @WebMethod(operationName = "GetLicenseStatus", action = "http://tempuri.org/IIikoBizLicenseQueryService/GetLicenseStatus")
    @ResponseWrapper(localName = "GetLicenseStatusResponse", targetNamespace = "http://tempuri.org/", className = "resto.licensing.client.GetLicenseStatusResponse")
    public IikoBizLicenseQueryResult getLicenseStatus(
            @WebParam(name = "hwId", targetNamespace = "http://tempuri.org/")
            String hwId,
            @WebParam(name = "licenseId", targetNamespace = "http://tempuri.org/")
            String licenseId,
            @WebParam(name = "companyName", targetNamespace = "http://tempuri.org/")
            String companyName
    );

    // Works like getLicenseStatus with two extra children, and restrictionValue travels as
    // xs:decimal, so BigDecimal keeps its scale: 10.50 is written as 10.50, not 10.5.
    @WebResult(name = "CheckRestrictionResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "CheckRestriction", targetNamespace = "http://tempuri.org/", className = "resto.licensing.client.CheckRestriction")
    @WebMethod(operationName = "CheckRestriction", action = "http://tempuri.org/IIikoBizLicenseQueryService/CheckRestriction")
    @ResponseWrapper(localName = "CheckRestrictionResponse", targetNamespace = "http://tempuri.org/", className = "resto.licensing.client.CheckRestrictionResponse")
    public IikoBizLicenseQueryResult checkRestriction(
            @WebParam(name = "hwId", targetNamespace = "http://tempuri.org/")
            String hwId,
            @WebParam(name = "licenseId", targetNamespace = "http://tempuri.org/")
            String licenseId,
            @WebParam(name = "companyName", targetNamespace = "http://tempuri.org/")
            String companyName,
            @WebParam(name = "restrictionName", targetNamespace = "http://tempuri.org/")
            String restrictionName,
            @WebParam(name = "restrictionValue", targetNamespace = "http://tempuri.org/")
            BigDecimal restrictionValue
    );
}
