/*
 * Gives JAXB a registry for the license service's request and response types: plain factory
 * methods for each class, and element factories that wrap a string or result value in a
 * JAXBElement with a fixed qualified name. Three element declarations are global in the tempuri
 * namespace; the other three are scoped, so their names apply only inside the given response or
 * result class. The QName constants and the annotation attributes must stay in step, since the
 * annotation tells JAXB which element the method builds and the constant is the name actually put
 * on the element.
 */
package resto.licensing.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Фабрика JAXB для классов запросов и ответов службы лицензий облачного сервиса: объявляет элементы,
 * на которые ссылаются поля {@code JAXBElement}.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Service contract namespaces; element names under them are case-sensitive, so hwId and
     * CheckRestrictionResult keep their declared initial case.
     */
    private static final String TEMPURI = "http://tempuri.org/";
    private static final String PRESENTATION = "http://schemas.datacontract.org/2004/07/Resto.Card.Presentation";

    private static final QName HW_ID = new QName(TEMPURI, "hwId");
    private static final QName COMPANY_NAME = new QName(TEMPURI, "companyName");
    private static final QName RESTRICTION_NAME = new QName(TEMPURI, "restrictionName");
    private static final QName CHECK_RESTRICTION_RESULT = new QName(TEMPURI, "CheckRestrictionResult");
    private static final QName GET_LICENSE_STATUS_RESULT = new QName(TEMPURI, "GetLicenseStatusResult");
    private static final QName DESCRIPTION = new QName(PRESENTATION, "Description");

    public CheckRestriction createCheckRestriction() {
        return new CheckRestriction();
    }

    public CheckRestrictionResponse createCheckRestrictionResponse() {
        return new CheckRestrictionResponse();
    }

    public GetLicenseStatus createGetLicenseStatus() {
        return new GetLicenseStatus();
    }

    public GetLicenseStatusResponse createGetLicenseStatusResponse() {
        return new GetLicenseStatusResponse();
    }

    public IikoBizLicenseQueryResult createIikoBizLicenseQueryResult() {
        return new IikoBizLicenseQueryResult();
    }

    @XmlElementDecl(namespace = TEMPURI, name = "hwId")
    public JAXBElement<String> createHwId(String value) {
        // A null scope marks a global element, usable wherever hwId appears in this namespace.
        return new JAXBElement<>(HW_ID, String.class, null, value);
    }

    @XmlElementDecl(namespace = TEMPURI, name = "companyName")
    public JAXBElement<String> createCompanyName(String value) {
        return new JAXBElement<>(COMPANY_NAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = TEMPURI, name = "restrictionName")
    public JAXBElement<String> createRestrictionName(String value) {
        return new JAXBElement<>(RESTRICTION_NAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = TEMPURI, name = "CheckRestrictionResult", scope = CheckRestrictionResponse.class)
    public JAXBElement<IikoBizLicenseQueryResult> createCheckRestrictionResponseCheckRestrictionResult(IikoBizLicenseQueryResult value) {
        // Scoped to CheckRestrictionResponse, so this declaration serves only that class's element
        // of this name.
        return new JAXBElement<>(CHECK_RESTRICTION_RESULT, IikoBizLicenseQueryResult.class, CheckRestrictionResponse.class, value);
    }

    @XmlElementDecl(namespace = TEMPURI, name = "GetLicenseStatusResult", scope = GetLicenseStatusResponse.class)
    public JAXBElement<IikoBizLicenseQueryResult> createGetLicenseStatusResponseGetLicenseStatusResult(IikoBizLicenseQueryResult value) {
        return new JAXBElement<>(GET_LICENSE_STATUS_RESULT, IikoBizLicenseQueryResult.class, GetLicenseStatusResponse.class, value);
    }

    @XmlElementDecl(namespace = PRESENTATION, name = "Description", scope = IikoBizLicenseQueryResult.class)
    public JAXBElement<String> createIikoBizLicenseQueryResultDescription(String value) {
        // Description lives in the presentation namespace, not tempuri, and applies only inside
        // IikoBizLicenseQueryResult.
        return new JAXBElement<>(DESCRIPTION, String.class, IikoBizLicenseQueryResult.class, value);
    }
}
