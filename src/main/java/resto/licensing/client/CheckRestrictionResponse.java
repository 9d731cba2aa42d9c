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
 *         &lt;element ref="{http://tempuri.org/}CheckRestrictionResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "checkRestrictionResult" })
@XmlRootElement(name = "CheckRestrictionResponse")
public class CheckRestrictionResponse {

    // The JAXBElement is null when the response carried no result element, so callers check it
    // before calling getValue.
    @XmlElementRef(name = "CheckRestrictionResult", namespace = "http://tempuri.org/", type = JAXBElement.class)
    protected JAXBElement<IikoBizLicenseQueryResult> checkRestrictionResult;

    /**
     * Gets the value of the checkRestrictionResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link IikoBizLicenseQueryResult }{@code >}
     *     
     */
    public JAXBElement<IikoBizLicenseQueryResult> getCheckRestrictionResult() {
        // A non-null wrapper may still hold a nil value, so getValue can return null.
        return checkRestrictionResult;
    }

    /**
     * Sets the value of the checkRestrictionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link IikoBizLicenseQueryResult }{@code >}
     *     
     */
    public void setCheckRestrictionResult(JAXBElement<IikoBizLicenseQueryResult> value) {
        this.checkRestrictionResult = value;
    }

}
