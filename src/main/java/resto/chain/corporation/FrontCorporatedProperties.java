/*
 * Plain mutable holder of corporation, legal-entity and department details plus two rounding
 * flags, each exposed through a getter and setter pair. No accessor validates, copies or derives
 * anything, so an instance carries exactly what callers last set. Unset fields stay at Java
 * defaults: null for objects, 0 for moneyPrecision and false for the flags.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.Map;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.currency.Currency;

/**
 * Marked as a data class; every field is private and reached only through the accessors below,
 * which are listed in a different order from the declarations.
 */
@DataClass
public class FrontCorporatedProperties {

    // корпорация
    private Guid                                corporationId;
    /**
     * Corporation-level values; corporationName and corporationId are set separately, and nothing
     * here keeps them consistent with each other.
     */
    private String                              corporationName;
    private Currency                            currency;
    /**
     * There is no range check on set; a fresh instance reports 0 until a value is assigned.
     */
    private int                                 moneyPrecision;
    /**
     * The only field with an initializer, so a freshly built instance returns an empty map rather
     * than null; as a HashMap it keeps no key order.
     */
    private Map<Integer, String>                courseCustomNames = new HashMap<>();
    /**
     * Settings objects are held by reference and stay null until set.
     */
    private PersonalDataProcessingSettings      personalDataProcessingSettings;
    private AddressShowTypeSettings addressShowTypeSettings;

    // юридическое лицо
    private String          jurPersonName;
    /**
     * Two forms of the legal address are kept side by side, this free-text string and the
     * structured LegalAddress below; setting one never updates the other.
     */
    private String          jurPersonAddress;
    private LegalAddress    jurPersonDetailedAddress;
    /**
     * The remaining legal-entity strings are stored exactly as given, with no trimming, format or
     * length checks, and default to null.
     */
    private String          jurPersonInn;
    private String          jurPersonLeader;
    private String          jurPersonAccountant;
    private String          jurPersonTechnologist;
    private String          jurPersonAccountingReasonCode;
    private String          jurPersonBusinessClassificationCode;
    private String          jurPersonEconomicActivityClassificationCode;
    /**
     * Bank details form their own group of strings; none is checked against another, so a partial
     * set is possible.
     */
    private String          jurPersonBank;
    private String          jurPersonSettlementAccount;
    private String          jurPersonBik;
    private String          jurPersonCorrespondentAccount;
    private String          jurPersonPhone;
    private String          jurPersonIban;
    private String          jurPersonSwiftBic;
    private String          jurPersonRegistrationNumber;

    // подразделение
    private String          departmentName;
    /**
     * Department identity appears as the name string, the departmentId Guid and the departmentCode
     * string, all set independently.
     */
    private String          departmentAddress;
    private Guid            departmentId;
    /**
     * A Guid separate from departmentId; the class does not relate the two.
     */
    private Guid            departmentVatAccumulator;
    private String          departmentCode;

    /**
     * Both flags default to false until set.
     */
    private boolean roundCostForGuests;
    private boolean roundPricePerUnitForGuests;

    /**
     * Accessors are plain field reads and writes with no side effects, so getters and setters may
     * be called in any order.
     */
    public Guid getCorporationId() {
        return corporationId;
    }

    public void setCorporationId(Guid corporationId) {
        this.corporationId = corporationId;
    }

    public String getCorporationName() {
        return corporationName;
    }

    public void setCorporationName(String corporationName) {
        this.corporationName = corporationName;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public int getMoneyPrecision() {
        return moneyPrecision;
    }

    public void setMoneyPrecision(int moneyPrecision) {
        this.moneyPrecision = moneyPrecision;
    }

    /**
     * Returns the stored map itself, not a copy, so callers that put entries change this object's
     * state.
     */
    public Map<Integer, String> getCourseCustomNames() {
        return courseCustomNames;
    }

    /**
     * Stores the caller's map by reference; passing null replaces the default empty map, after
     * which the getter returns null.
     */
    public void setCourseCustomNames(Map<Integer, String> courseCustomNames) {
        this.courseCustomNames = courseCustomNames;
    }

    public PersonalDataProcessingSettings getPersonalDataProcessingSettings() {
        return personalDataProcessingSettings;
    }

    /**
     * Replaces the settings reference; the object passed in is not copied.
     */
    public void setPersonalDataProcessingSettings(PersonalDataProcessingSettings personalDataProcessingSettings) {
        this.personalDataProcessingSettings = personalDataProcessingSettings;
    }

    public String getJurPersonName() {
        return jurPersonName;
    }

    public void setJurPersonName(String jurPersonName) {
        this.jurPersonName = jurPersonName;
    }

    /**
     * Structured counterpart of jurPersonAddress; it may be null even when the string address is
     * set.
     */
    public LegalAddress getJurPersonDetailedAddress() {
        return jurPersonDetailedAddress;
    }

    public void setJurPersonDetailedAddress(LegalAddress jurPersonDetailedAddress) {
        this.jurPersonDetailedAddress = jurPersonDetailedAddress;
    }

    public String getJurPersonAddress() {
        return jurPersonAddress;
    }

    public void setJurPersonAddress(String jurPersonAddress) {
        this.jurPersonAddress = jurPersonAddress;
    }

    public String getJurPersonInn() {
        return jurPersonInn;
    }

    public void setJurPersonInn(String jurPersonInn) {
        this.jurPersonInn = jurPersonInn;
    }

    public String getJurPersonAccountingReasonCode() {
        return jurPersonAccountingReasonCode;
    }

    public void setJurPersonAccountingReasonCode(String jurPersonAccountingReasonCode) {
        this.jurPersonAccountingReasonCode = jurPersonAccountingReasonCode;
    }

    public String getJurPersonLeader() {
        return jurPersonLeader;
    }

    public void setJurPersonLeader(String jurPersonLeader) {
        this.jurPersonLeader = jurPersonLeader;
    }

    public String getJurPersonAccountant() {
        return jurPersonAccountant;
    }

    public void setJurPersonAccountant(String jurPersonAccountant) {
        this.jurPersonAccountant = jurPersonAccountant;
    }

    public String getJurPersonTechnologist() {
        return jurPersonTechnologist;
    }

    public void setJurPersonTechnologist(String jurPersonTechnologist) {
        this.jurPersonTechnologist = jurPersonTechnologist;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDepartmentAddress() {
        return departmentAddress;
    }

    public void setDepartmentAddress(String departmentAddress) {
        this.departmentAddress = departmentAddress;
    }

    /**
     * Guid of the department, kept apart from departmentName and departmentCode.
     */
    public Guid getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Guid departmentId) {
        this.departmentId = departmentId;
    }

    public Guid getDepartmentVatAccumulator() {
        return departmentVatAccumulator;
    }

    public void setDepartmentVatAccumulator(Guid departmentVatAccumulator) {
        this.departmentVatAccumulator = departmentVatAccumulator;
    }

    public String getDepartmentCode() {
        return departmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }

    public String getJurPersonBusinessClassificationCode() {
        return jurPersonBusinessClassificationCode;
    }

    public void setJurPersonBusinessClassificationCode(String jurPersonBusinessClassificationCode) {
        this.jurPersonBusinessClassificationCode = jurPersonBusinessClassificationCode;
    }

    public String getJurPersonEconomicActivityClassificationCode() {
        return jurPersonEconomicActivityClassificationCode;
    }

    public void setJurPersonEconomicActivityClassificationCode(String jurPersonEconomicActivityClassificationCode) {
        this.jurPersonEconomicActivityClassificationCode = jurPersonEconomicActivityClassificationCode;
    }

    public String getJurPersonBank() {
        return jurPersonBank;
    }

    public void setJurPersonBank(String jurPersonBank) {
        this.jurPersonBank = jurPersonBank;
    }

    public String getJurPersonSettlementAccount() {
        return jurPersonSettlementAccount;
    }

    public void setJurPersonSettlementAccount(String jurPersonSettlementAccount) {
        this.jurPersonSettlementAccount = jurPersonSettlementAccount;
    }

    public String getJurPersonBik() {
        return jurPersonBik;
    }

    public void setJurPersonBik(String jurPersonBik) {
        this.jurPersonBik = jurPersonBik;
    }

    public String getJurPersonCorrespondentAccount() {
        return jurPersonCorrespondentAccount;
    }

    public void setJurPersonCorrespondentAccount(String jurPersonCorrespondentAccount) {
        this.jurPersonCorrespondentAccount = jurPersonCorrespondentAccount;
    }

    public String getJurPersonPhone() {
        return jurPersonPhone;
    }

    public void setJurPersonPhone(String jurPersonPhone) {
        this.jurPersonPhone = jurPersonPhone;
    }

    public String getJurPersonIban() {
        return jurPersonIban;
    }

    public void setJurPersonIban(String jurPersonIban) {
        this.jurPersonIban = jurPersonIban;
    }

    public String getJurPersonSwiftBic() {
        return jurPersonSwiftBic;
    }

    public void setJurPersonSwiftBic(String jurPersonSwiftBic) {
        this.jurPersonSwiftBic = jurPersonSwiftBic;
    }

    public String getJurPersonRegistrationNumber() {
        return jurPersonRegistrationNumber;
    }

    public void setJurPersonRegistrationNumber(String jurPersonRegistrationNumber) {
        this.jurPersonRegistrationNumber = jurPersonRegistrationNumber;
    }

    /**
     * Flag accessors for the two rounding options; neither depends on moneyPrecision in this
     * class.
     */
    public boolean isRoundCostForGuests() {
        return roundCostForGuests;
    }

    public void setRoundCostForGuests(boolean roundCostForGuests) {
        this.roundCostForGuests = roundCostForGuests;
    }

    public boolean isRoundPricePerUnitForGuests() {
        return roundPricePerUnitForGuests;
    }

    public void setRoundPricePerUnitForGuests(boolean roundPricePerUnitForGuests) {
        this.roundPricePerUnitForGuests = roundPricePerUnitForGuests;
    }

    /**
     * Accessors for a field declared in the corporation group but placed at the end of the class;
     * like the other settings it may be null.
     */
    public AddressShowTypeSettings getAddressShowTypeSettings() {
        return addressShowTypeSettings;
    }

    public void setAddressShowTypeSettings(AddressShowTypeSettings addressShowTypeSettings) {
        this.addressShowTypeSettings = addressShowTypeSettings;
    }
}
