/*
 * Holds a legal entity's registration codes, banking details, the conceptions attributed to it,
 * its bank-statement accounts, its phone and its official employees by role, and publishes
 * lifecycle events about itself. Both public constructors fill the required string fields with
 * empty text and attach the parent before calling save(), so a freshly saved entity has no null in
 * those fields. Several mutators wrap their change in updating() and update(). The lifecycle hooks
 * turn saves, updates and deletes into BackEvents notifications. Validation combines a parent
 * check with JurPersonInfoHolderValidator, which reads this object through the JurPersonInfoHolder
 * interface.
 */
package resto.chain.corporation;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@XmlRootElement
public class JurPerson extends CorporatedEntity implements Validatable, JurPersonInfoHolder, WithSavedImage {

    /**
     * Starts as empty text rather than null, so getInn can promise a non-null result before any
     * setter runs.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private String inn = "";

    @DefaultNull
    @Updatable
    private String accountingReasonCode;

    @DefaultNull
    @Updatable
    private String businessClassificationCode;

    @DefaultNull
    @Updatable
    private String economicActivityClassificationCode;

    @DefaultNull
    @Updatable
    private String iban;

    @DefaultNull
    @Updatable
    private String swiftBic;

    @DefaultNull
    @Updatable
    private String registrationNumber;

    @Updatable
    private String address;

    @Updatable
    @DefaultNull
    @Nullable
    private LegalAddress detailedAddress;

    @Updatable
    private String settlementAccount;

    @Updatable
    private String bik;

    @Updatable
    private String bank;

    @Updatable
    @DefaultNull
    @Nullable
    private String bankCity;

    @Updatable
    private String correspondentAccount;

    /**
     * Starts as an empty list. setConceptions replaces the reference with the caller's list, and
     * getConceptions hands out this same list object.
     */
    @CleanOnRmsReg
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Conception> conceptions = Lists.newArrayList();

    @CleanOnRmsReg
    @DefaultNull
    @Updatable
    @Nullable
    private Account bankStatementAccountIn;

    @CleanOnRmsReg
    @DefaultNull
    @Updatable
    @Nullable
    private Account bankStatementAccountOut;

    @DefaultNull
    @Updatable
    @Nullable
    private String fsrarId;

    /**
     * Служебные лица по ролям.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<OfficialEmployeeRole, OfficialEmployee> officialEmployees = new EnumMap<>(OfficialEmployeeRole.class);

    /**
     * Телефон ЮЛ.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String phone;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected JurPerson() {
    }

    /**
     * Runs init before save, so the stored record already carries the parent and the empty-string
     * defaults; the LocalizedMessages constructor below follows the same order.
     */
    public JurPerson(Guid id, String name, CorporatedEntity parent) {
        super(id, name);
        init(parent);
        save();
    }

    /**
     * Sets the five plain-string fields to empty text. Fields not listed here, such as the
     * classification codes, iban or bankCity, stay null until they are set.
     */
    private void init(CorporatedEntity parent) {
        address = "";
        settlementAccount = "";
        bik = "";
        bank = "";
        correspondentAccount = "";
        setParent(parent);
    }

    public JurPerson(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId);
        init(parent);
        save();
    }

    /**
     * @return концепции
     */
    @org.jetbrains.annotations.NotNull
    public List<Conception> getConceptions() {
        // Returns the stored list itself, not a copy, so changing it changes this entity directly.
        return conceptions;
    }

    /**
     * Задает концепции, которые атрибутированы данному юридическому лицу.
     *
     * @param conceptions концепции
     */
    @XmlTransient
    public void setConceptions(@org.jetbrains.annotations.NotNull List<Conception> conceptions) {
        // updating() runs before the field changes and update() runs after it, so the list swap
        // sits between the two calls. The list is kept by reference, not copied.
        updating();
        this.conceptions = conceptions;
        update();
    }

    public void setInn(@org.jetbrains.annotations.NotNull String inn) {
        updating();
        this.inn = inn;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getInn() {
        return inn;
    }

    @Nullable
    public Account getBankStatementAccountIn() {
        return bankStatementAccountIn;
    }

    public void setBankStatementAccountIn(@Nullable Account bankStatementAccountIn) {
        this.bankStatementAccountIn = bankStatementAccountIn;
    }

    @Nullable
    public Account getBankStatementAccountOut() {
        return bankStatementAccountOut;
    }

    public void setBankStatementAccountOut(@Nullable Account bankStatementAccountOut) {
        this.bankStatementAccountOut = bankStatementAccountOut;
    }

    @Override
    public void setAccountingReasonCode(String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
        update();
    }

    @Override
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setAddress(String address) {
        this.address = address;
        update();
    }

    public String getAddress() {
        return address;
    }

    @Nullable
    public LegalAddress getDetailedAddress() {
        return detailedAddress;
    }

    public void setDetailedAddress(@Nullable LegalAddress detailedAddress) {
        this.detailedAddress = detailedAddress;
    }

    @Override
    public void setSettlementAccount(String settlementAccount) {
        this.settlementAccount = settlementAccount;
        update();
    }

    @Override
    public String getSettlementAccount() {
        return settlementAccount;
    }

    @Override
    public void setBik(String bik) {
        this.bik = bik;
        update();
    }

    @Override
    public String getBik() {
        return bik;
    }

    @Override
    public void setBank(String bank) {
        this.bank = bank;
        update();
    }

    @Override
    public String getBank() {
        return bank;
    }

    @Nullable
    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(@Nullable String bankCity) {
        this.bankCity = bankCity;
    }

    @Override
    public void setCorrespondentAccount(String correspondentAccount) {
        this.correspondentAccount = correspondentAccount;
        update();
    }

    @Override
    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    @Override
    public String getBusinessClassificationCode() {
        return businessClassificationCode;
    }

    @Override
    public void setBusinessClassificationCode(String businessClassificationCode) {
        this.businessClassificationCode = businessClassificationCode;
    }

    @Override
    public String getEconomicActivityClassificationCode() {
        return economicActivityClassificationCode;
    }

    @Override
    public void setEconomicActivityClassificationCode(String economicActivityClassificationCode) {
        this.economicActivityClassificationCode = economicActivityClassificationCode;
    }

    @Override
    public String getIban() {
        return iban;
    }

    @Override
    public void setIban(String iban) {
        this.iban = iban;
    }

    @Override
    public String getSwiftBic() {
        return swiftBic;
    }

    @Override
    public void setSwiftBic(String swiftBic) {
        this.swiftBic = swiftBic;
    }

    @Override
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    @Override
    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    /**
     * Each of the three hooks fires the BackEvents created, updated or deleted event for this
     * legal entity; the delete event is fired with true as its second argument.
     */
    @Override
    public void onAfterSaved() {
        BackEvents.fireJurPersonCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireJurPersonUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireJurPersonDeleted(this, true);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        // Always throws, because a legal entity has no department, so callers must not ask it for
        // one through getDepartment.
        throw new UnsupportedOperationException("JurPerson cannot have department");
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Both checks report into the same ValidationInfo, so one call collects the parent problem
        // and all field errors together.
        checkParents(info, Corporation.class);
        new JurPersonInfoHolderValidator(this).validate(info);
    }

    @Override
    public Set<Guid> getImageIds() {
        // Gathers the ids of the official employees' signature images. Null ids are dropped and
        // the set merges duplicates, so two roles sharing one image yield a single id; with no
        // employees the result is an empty set.
        return officialEmployees.values().stream()
                .map(OfficialEmployee::getSignatureImage)
                .map(SavedImageUtil::extractImageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @org.jetbrains.annotations.NotNull
    public Map<OfficialEmployeeRole, OfficialEmployee> getOfficialEmployees() {
        // Read-only view over the live map, so reads see later changes. Writes must go through
        // setOfficialEmployee or removeOfficialEmployee, which wrap them in updating() and
        // update(). Iteration follows the declaration order of OfficialEmployeeRole.
        return Collections.unmodifiableMap(officialEmployees);
    }

    public OfficialEmployee getOfficialEmployee(@org.jetbrains.annotations.NotNull OfficialEmployeeRole role) {
        // Returns null when no employee is assigned to the role.
        return officialEmployees.get(role);
    }

    public void setOfficialEmployee(OfficialEmployeeRole role, OfficialEmployee officialEmployee) {
        updating();
        // Replaces any employee already held for the role; EnumMap rejects a null role with a
        // NullPointerException.
        officialEmployees.put(role, officialEmployee);
        update();
    }

    public void removeOfficialEmployee(OfficialEmployeeRole role) {
        updating();
        // Removing a role that has no employee leaves the map unchanged, but updating() and
        // update() still run.
        officialEmployees.remove(role);
        update();
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }
}
