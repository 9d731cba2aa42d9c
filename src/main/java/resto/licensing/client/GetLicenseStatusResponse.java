package resto.licensing.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://tempuri.org/}GetLicenseStatusResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getLicenseStatusResult" })
@XmlRootElement(name = "GetLicenseStatusResponse")
public class GetLicenseStatusResponse {

    // Null when the response had no GetLicenseStatusResult element; that differs from a nil
    // result, which gives a wrapper whose value is null.
    @XmlElementRef(name = "GetLicenseStatusResult", namespace = "http://tempuri.org/", type = JAXBElement.class)
    protected JAXBElement<IikoBizLicenseQueryResult> getLicenseStatusResult;

    /**
     * Gets the value of the getLicenseStatusResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link IikoBizLicenseQueryResult }{@code >}
     *     
     */
    public JAXBElement<IikoBizLicenseQueryResult> getGetLicenseStatusResult() {
        // The getter name doubles "get" because the property itself is named
        // getLicenseStatusResult.
        return getLicenseStatusResult;
    }

    /**
     * Sets the value of the getLicenseStatusResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link IikoBizLicenseQueryResult }{@code >}
     *     
     */
    public void setGetLicenseStatusResult(JAXBElement<IikoBizLicenseQueryResult> value) {
        this.getLicenseStatusResult = value;
    }

}
