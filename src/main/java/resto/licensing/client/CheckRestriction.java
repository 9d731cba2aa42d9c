package resto.licensing.client;

import java.math.BigDecimal;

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
 *         &lt;element ref="{http://tempuri.org/}hwId" minOccurs="0"/>
 *         &lt;element name="licenseId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{http://tempuri.org/}companyName" minOccurs="0"/>
 *         &lt;element ref="{http://tempuri.org/}restrictionName" minOccurs="0"/>
 *         &lt;element name="restrictionValue" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "hwId",
        "licenseId",
        "companyName",
        "restrictionName",
        "restrictionValue"
})
@XmlRootElement(name = "CheckRestriction")
public class CheckRestriction {

    // Wrapped in JAXBElement so an absent element (null field) can be told apart from one sent
    // with xsi:nil; the namespace here must match the service's schema or the server will not see
    // the value.
    @XmlElementRef(name = "hwId", namespace = "http://tempuri.org/", type = JAXBElement.class)
    protected JAXBElement<String> hwId;
    // Plain String with no element reference, so null means the element is left out entirely; it
    // takes the package default namespace with qualified form.
    protected String licenseId;
    // Same JAXBElement wrapping as hwId: a null field omits the element, while a wrapped null
    // value marks it as nil.
    @XmlElementRef(name = "companyName", namespace = "http://tempuri.org/", type = JAXBElement.class)
    protected JAXBElement<String> companyName;
    // The server matches this name against its own restriction names, so its spelling has to agree
    // with what the service expects.
    @XmlElementRef(name = "restrictionName", namespace = "http://tempuri.org/", type = JAXBElement.class)
    protected JAXBElement<String> restrictionName;
    // BigDecimal keeps the xs:decimal value exact; a null field leaves the element out of the
    // request.
    protected BigDecimal restrictionValue;

    /**
     * Gets the value of the hwId property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getHwId() {
        // Returns null when the element was absent, so callers must check the wrapper before
        // calling getValue.
        return hwId;
    }

    /**
     * Sets the value of the hwId property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setHwId(JAXBElement<String> value) {
        this.hwId = value;
    }

    /**
     * Gets the value of the licenseId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicenseId() {
        return licenseId;
    }

    /**
     * Sets the value of the licenseId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicenseId(String value) {
        this.licenseId = value;
    }

    /**
     * Gets the value of the companyName property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCompanyName() {
        return companyName;
    }

    /**
     * Sets the value of the companyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCompanyName(JAXBElement<String> value) {
        this.companyName = value;
    }

    /**
     * Gets the value of the restrictionName property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getRestrictionName() {
        return restrictionName;
    }

    /**
     * Sets the value of the restrictionName property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setRestrictionName(JAXBElement<String> value) {
        this.restrictionName = value;
    }

    /**
     * Gets the value of the restrictionValue property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getRestrictionValue() {
        return restrictionValue;
    }

    /**
     * Sets the value of the restrictionValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setRestrictionValue(BigDecimal value) {
        // The value is sent as given, and its scale is kept, so 5 and 5.00 go out as different
        // text.
        this.restrictionValue = value;
    }

}
