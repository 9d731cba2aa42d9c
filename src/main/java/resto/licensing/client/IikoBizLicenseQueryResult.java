package resto.licensing.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IikoBizLicenseQueryResult complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType name="IikoBizLicenseQueryResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://schemas.datacontract.org/2004/07/Resto.Card.Presentation}Description" minOccurs="0"/>
 *         &lt;element ref="{http://schemas.datacontract.org/2004/07/Resto.Card.Presentation}Status" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IikoBizLicenseQueryResult", namespace = "http://schemas.datacontract.org/2004/07/Resto.Card.Presentation", propOrder = {
        "description",
        "status"
})
public class IikoBizLicenseQueryResult {

    // Description lives in the data-contract namespace, not tempuri; a null field means the
    // element was absent.
    @XmlElementRef(name = "Description", namespace = "http://schemas.datacontract.org/2004/07/Resto.Card.Presentation", type = JAXBElement.class)
    protected JAXBElement<String> description;
    // Without a namespace attribute this element takes the package default, tempuri, while the
    // type sits in the data-contract namespace.
    @XmlElement(name = "Status")
    protected IikoBizLicenseStatus status;

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setDescription(JAXBElement<String> value) {
        this.description = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link IikoBizLicenseStatus }
     *     
     */
    public IikoBizLicenseStatus getStatus() {
        // Null when Status was absent from the response.
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link IikoBizLicenseStatus }
     *     
     */
    public void setStatus(IikoBizLicenseStatus value) {
        this.status = value;
    }

}
