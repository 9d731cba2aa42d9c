/*
 * Holds the reply of the online licensing service: a numeric status with an optional message, a
 * request token, the license text, a license XML kept for database storage, and an optional
 * jurPersonServiceUrl with its search period. Because access type is NONE, only fields marked with
 * XmlElement are bound to XML, so licenseXml never travels in the XML form. The status is stored
 * as a plain int and turned back into an OnlineLicensingStatus on each getStatus call. maskFields
 * strips the sensitive parts in place before the object is stored or shown.
 */
package resto.licensing.online;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.licensing.LicenseInfoResult;

@DataClass
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class OnlineLicensingResponse {
   /**
    * Shared response with status OK and a null message, token and license.
    */
   public static final OnlineLicensingResponse RESPONSE_OK = new OnlineLicensingResponse(OnlineLicensingStatus.OK, null);
   @XmlElement
   private int statusCode;
   @XmlElement
   @Nullable
   private String statusMessage;
   @XmlElement
   @Nullable
   private String requestToken;
   @XmlElement
   @Nullable
   private String license = null;
   /** Для хранения в базе данных */
   @DefaultNull
   @Nullable
   private String licenseXml;
   @XmlElement
   @DefaultNull
   @Nullable
   private String jurPersonServiceUrl;
   @XmlElement
   @DefaultNull
   @Nullable
   private Integer jurPersonSearchPeriod;

   /**
    * No-argument constructor that JAXB needs to create the object while unmarshalling; fields then
    * start null or zero.
    */
   protected OnlineLicensingResponse() {
   }

   /**
    * Keeps only the status code, not the enum, and leaves the token, license XML and jurPerson
    * fields null.
    */
   public OnlineLicensingResponse(@NotNull OnlineLicensingStatus status, @Nullable String statusMessage) {
      this.statusCode = status.getCode();
      this.statusMessage = statusMessage;
      this.license = null;
   }

   /**
    * Field-by-field copy; every copied value is an immutable String, Integer or int, so the copy
    * shares no mutable state with the source.
    */
   public OnlineLicensingResponse(OnlineLicensingResponse response) {
      this.statusCode = response.statusCode;
      this.statusMessage = response.statusMessage;
      this.requestToken = response.requestToken;
      this.license = response.license;
      this.licenseXml = response.licenseXml;
      this.jurPersonServiceUrl = response.jurPersonServiceUrl;
      this.jurPersonSearchPeriod = response.jurPersonSearchPeriod;
   }
   
   /**
    * Works on this object itself, so a caller that still needs the unmasked token or license must
    * copy it first with the copy constructor.
    */
   public void maskFields() {
	   license = null;
	   licenseXml = LicenseInfoResult.maskFieldsLicenseXml(licenseXml);
	   requestToken = null;
   }

   /**
    * Any code with no matching constant reads as UNKNOWN; for example a stored 999 gives UNKNOWN,
    * the same as 480.
    */
   public OnlineLicensingStatus getStatus() {
      return OnlineLicensingStatus.getByCode(this.statusCode);
   }

   public int getStatusCode() {
      return this.statusCode;
   }

   public void setStatusCode(int statusCode) {
      this.statusCode = statusCode;
   }

   @Nullable
   public String getStatusMessage() {
      return this.statusMessage;
   }

   public void setStatusMessage(@Nullable String statusMessage) {
      this.statusMessage = statusMessage;
   }

   @Nullable
   public String getRequestToken() {
      return this.requestToken;
   }

   public void setRequestToken(@Nullable String requestToken) {
      this.requestToken = requestToken;
   }

   @Nullable
   public String getLicense() {
      return this.license;
   }

   @Nullable
   public String getLicenseXml() {
      return this.licenseXml;
   }

   public void setLicenseXml(@Nullable String licenseXml) {
      this.licenseXml = licenseXml;
   }

   @Nullable
   public String getJurPersonServiceUrl() {
      return this.jurPersonServiceUrl;
   }

   public void setJurPersonServiceUrl(@Nullable String jurPersonServiceUrl) {
      this.jurPersonServiceUrl = jurPersonServiceUrl;
   }

   @Nullable
   public Integer getJurPersonSearchPeriod() {
      return this.jurPersonSearchPeriod;
   }

   public void setJurPersonSearchPeriod(@Nullable Integer jurPersonSearchPeriod) {
      this.jurPersonSearchPeriod = jurPersonSearchPeriod;
   }

   @Override
   public String toString() {
      // The license is cut to at most 12 characters (9 plus "..."), and licenseXml is left out
      // entirely.
      return MoreObjects.toStringHelper(this).add("statusCode", this.statusCode).add("statusMessage", this.statusMessage).add("requestToken", this.requestToken).add("license", StringUtils.abbreviate(this.license, 12)).add("jurPersonServiceUrl", this.jurPersonServiceUrl).add("jurPersonSearchPeriod", this.jurPersonSearchPeriod).toString();
   }
}
