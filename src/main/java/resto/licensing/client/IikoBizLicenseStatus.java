package resto.licensing.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IikoBizLicenseStatus.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="IikoBizLicenseStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Valid"/>
 *     &lt;enumeration value="RestrictionFailed"/>
 *     &lt;enumeration value="NotValid"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "IikoBizLicenseStatus", namespace = "http://schemas.datacontract.org/2004/07/Resto.Card.Presentation")
@XmlEnum
public enum IikoBizLicenseStatus {

    /**
     * These values must match the schema strings exactly, since unmarshalling compares them
     * verbatim.
     */
    @XmlEnumValue("Valid")
    VALID("Valid"),
    @XmlEnumValue("RestrictionFailed")
    RESTRICTION_FAILED("RestrictionFailed"),
    @XmlEnumValue("NotValid")
    NOT_VALID("NotValid");
    private final String value;

    private IikoBizLicenseStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive: "valid" and null throw IllegalArgumentException, and
     * so does any value added on the server but not listed here.
     */
    public static IikoBizLicenseStatus fromValue(String v) {
        for (IikoBizLicenseStatus c: IikoBizLicenseStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
