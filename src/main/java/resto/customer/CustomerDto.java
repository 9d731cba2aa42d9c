/*
 * Carries one customer's data in flat, mostly string and UUID form. It is built either from a
 * domain Customer through convert or from a few known fields through the createCustomerDto
 * factories. Every route goes through the single private constructor, which turns each Date into a
 * string with DateUtils.DATE_FORMAT and copies any extra phones into the DTO's own list. convert
 * derives the main phone, the extra phones, the consent state and the anonymized flag from the
 * Customer. The factories set all three notification flags to true, the gender to NOT_SPECIFIED
 * and the consent state to UNKNOWN. Most fields can still be changed through setters afterwards,
 * but name and surName are final.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.address.AddressDto;
import resto.front.Gender;
import resto.front.customer.Customer;
import resto.front.customer.CustomerPhone;
import resto.front.customer.PersonalDataStatus;
import resto.utils.DateUtils;

public class CustomerDto {
    /**
     * Mirrors Customer.isDeleted() in convert; all three factories pass false.
     */
    private boolean isDeleted;

    /**
     * Имя клиента
     */
    private final
    @Nullable
    String name;

    /**
     * Основной телефон
     */
    private String phone;

    /**
     * Внешний id
     */
    private
    @Nullable
    UUID externalId;

    /**
     * Дополнительные телефоны клиента
     */
    private final
    @Nullable
    List<CustomerPhoneDto> additionalPhones = Lists.newArrayList();
    /**
     * Адреса клиента
     */
    private final
    @Nullable
    List<AddressDto> addresses = Lists.newArrayList();

    /**
     * Id клиента
     */
    private
    @Nullable
    UUID id;

    /**
     * Фамилия клиента
     */
    private final
    @Nullable
    String surName;

    /**
     * Ник клиента
     */
    private
    @Nullable
    String nick;

    /**
     * Комментарий к клиенту
     */
    private
    @Nullable
    String comment;

    /**
     * Номер карты клиента
     */
    private String cardNumber;

    /**
     * Email
     */
    private
    @Nullable
    String email;

    /**
     * День рождения
     */
    private
    @Nullable
    String birthday;

    /**
     * Следует ли присылать промо-акции
     */
    private Boolean shouldReceivePromoActionsInfo;

    /**
     * Следует ли присылать информацию о лояльности
     */
    private Boolean shouldReceiveLoyaltyInfo;

    /**
     * Следует ли присылать информацию о статусе заказа
     */
    private Boolean shouldReceiveOrderStatusInfo;

    /**
     * These four hold the consent and processing periods as strings already formatted by
     * DateUtils.DATE_FORMAT in the constructor, or null when the source date is null; their
     * setters store whatever string they receive without parsing it.
     */
    private String personalDataConsentFrom;
    private String personalDataConsentTo;
    private String personalDataProcessingFrom;
    private String personalDataProcessingTo;

    /**
     * Пол клиента
     */
    private
    @NotNull
    Gender sex = Gender.NOT_SPECIFIED;

    /**
     * Персональные данные анонимизированы
     */
    private boolean anonymized = false;

    /**
     * Состояние согласия с обработкой ПД
     */
    private
    @NotNull
    PersonalDataConsentStatus consentStatus = PersonalDataConsentStatus.UNKNOWN;

    /**
     * convert fills this with a new copy of the Customer's counteragent info, while the
     * organization factory stores the passed object itself.
     */
    @Nullable
    private CustomerOrganizationDetailsInfoDto counteragentInfo;

    /**
     * The three notification flags arrive as primitives, so the Boolean fields are never null
     * right after construction; a null can only come later through the Boolean-typed setters.
     * Birthday and the four personal-data dates are formatted once here, so the getters return
     * strings, not Date objects.
     */
    private CustomerDto(@Nullable UUID id, boolean isDeleted, @Nullable UUID externalId, @Nullable String name,
                        @Nullable String surName, @Nullable String nick, @Nullable String comment,
                        @Nullable String phone, @Nullable String cardNumber, @Nullable String email,
                        @Nullable Collection<CustomerPhoneDto> additionalPhones, @Nullable Date birthday,
                        boolean receivesPromotionalNotification, boolean receivesLoyaltySystemNotifications,
                        boolean receivesOrderStatusNotifications, @Nullable Date consentDateFrom, @Nullable Date consentDateTo,
                        @Nullable Date processingDateFrom, @Nullable Date processingDateTo, @NotNull Gender gender,
                        boolean anonymized, @NotNull PersonalDataConsentStatus consentStatus,
                        @Nullable CustomerOrganizationDetailsInfoDto counteragentInfo) {
        this.id = id;
        this.isDeleted = isDeleted;
        this.externalId = externalId;
        this.name = name;
        this.surName = surName;
        this.nick = nick;
        this.comment = comment;
        this.phone = phone;
        this.cardNumber = cardNumber;
        // A null date stays null instead of being formatted; the same guard repeats for the four
        // personal-data dates below.
        this.birthday = birthday != null ? DateUtils.DATE_FORMAT.format(birthday) : null;
        this.email = email;
        this.shouldReceivePromoActionsInfo = receivesPromotionalNotification;
        this.shouldReceiveLoyaltyInfo = receivesLoyaltySystemNotifications;
        this.shouldReceiveOrderStatusInfo = receivesOrderStatusNotifications;
        this.personalDataConsentFrom = consentDateFrom != null ? DateUtils.DATE_FORMAT.format(consentDateFrom) : null;
        this.personalDataConsentTo = consentDateTo != null ? DateUtils.DATE_FORMAT.format(consentDateTo) : null;
        this.personalDataProcessingFrom = processingDateFrom != null ? DateUtils.DATE_FORMAT.format(processingDateFrom) : null;
        this.personalDataProcessingTo = processingDateTo != null ? DateUtils.DATE_FORMAT.format(processingDateTo) : null;
        // Overwrites the NOT_SPECIFIED default; convert passes customer.getGender() unchanged.
        this.sex = gender;
        this.anonymized = anonymized;
        this.consentStatus = consentStatus;
        this.counteragentInfo = counteragentInfo;

        // Elements are copied into the field's own list, so later changes to the caller's
        // collection do not reach this DTO; a null collection leaves the list empty.
        if (additionalPhones != null) {
            this.additionalPhones.addAll(additionalPhones);
        }
    }

    /**
     * Minimal customer from name, optional surname and phone: id, external id, card number, email,
     * birthday and extra phones are all left unset.
     */
    public static CustomerDto createCustomerDto(@NotNull String name, @Nullable String surName,
                                                @NotNull String phone) {
        return new CustomerDto(null, false, null, name, surName, null, null, phone,
                null, null, null, null, true, true,
                true, null, null, null, null,
                Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, null);
    }

    /**
     * name is taken from info.getName() and info itself is kept as counteragentInfo, the same
     * instance rather than a copy, so later changes to info show through. info must not be null,
     * because its getName() is called.
     */
    public static CustomerDto createCustomerDto(@Nullable UUID id, CustomerOrganizationDetailsInfoDto info) {
        return new CustomerDto(id, false, null, info.getName(), null, null, null, null,
                null, null, null, null, true, true,
                true, null, null, null, null,
                Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, info);
    }

    /**
     * Customer with a known id plus optional external id, names, nick, comment, phone and email;
     * card number, extra phones and birthday stay unset, and the flags, gender and consent
     * defaults match the other factories.
     */
    public static CustomerDto createCustomerDto(@NotNull UUID id, @Nullable UUID externalId, String name,
                                                @Nullable String surName, @Nullable String nick, @Nullable String comment,
                                                @Nullable String phone, @Nullable String email) {
        return new CustomerDto(id, false, externalId, name, surName, nick, comment, phone,
                null, email, null, null, true, true,
                true, null, null, null, null,
                Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, null);
    }

    public static CustomerDto convert(@NotNull Customer customer) {
        // Stays null unless the customer has IikoBizInfo with a non-null IikoNetId.
        UUID externalId = null;
        // у клиента лишь одна IikoBizInfo, так что можно найти только один id
        if(customer.getIikoBizInfo() != null && customer.getIikoBizInfo().getIikoNetId() != null) {
            externalId = customer.getIikoBizInfo().getIikoNetId().toUUID();
        }
        // Callers that already know the external id can use the two-argument overload directly.
        return convert(customer, externalId);
    }

    /**
     * The external id comes only from the parameter; this overload never reads the customer's
     * IikoBizInfo.
     */
    public static CustomerDto convert(@NotNull Customer customer, @Nullable UUID externalId) {
        final List<CustomerPhoneDto> additionalPhones = Lists.newArrayList();
        final String firstMainPhone = customer.getFirstMainPhone();
        // Each phone whose number differs from the first main phone, ignoring case, becomes an
        // additional phone; e.g. phones "111" and "222" with main phone "111" give additional
        // ["222"]. If the main phone is null, equalsIgnoreCase(null) is false and every phone is
        // added. Repeated non-main numbers are kept as separate entries.
        for (CustomerPhone phone : customer.getPhones()) {
            if (!phone.getPhoneNumber().equalsIgnoreCase(firstMainPhone)) {
                additionalPhones.add(new CustomerPhoneDto(phone.getPhoneNumber()));
            }
        }
        // Maps the nullable Boolean consent to three states: null gives UNKNOWN, true gives GIVEN,
        // false gives REVOKED.
        final PersonalDataConsentStatus personalDataConsentStatus;
        if (customer.getPersonalDataConsent() == null) {
            personalDataConsentStatus = PersonalDataConsentStatus.UNKNOWN;
        } else if (customer.getPersonalDataConsent()) {
            personalDataConsentStatus = PersonalDataConsentStatus.GIVEN;
        } else {
            personalDataConsentStatus = PersonalDataConsentStatus.REVOKED;
        }
        // The copy constructor also builds new nested address and public-authority objects, so the
        // DTO shares none of them with the Customer; a null source stays null.
        final CustomerOrganizationDetailsInfoDto counteragentInfo = customer.getCounteragentInfo() != null ? new CustomerOrganizationDetailsInfoDto(customer.getCounteragentInfo()) : null;

        // customer.getId() must not be null, since toUUID() is called on it. anonymized is true
        // only when the personal data status is exactly ANONYMIZED; any other status gives false.
        return new CustomerDto(customer.getId().toUUID(), customer.isDeleted(), externalId,
                customer.getName(), customer.getSurname(), customer.getNick(),
                customer.getComment(), firstMainPhone, customer.getCardNumber(), customer.getFirstEmail(),
                additionalPhones, customer.getBirthdate(), customer.isReceivesPromotionalNotifications(),
                customer.isReceivesLoyaltySystemNotifications(), customer.isReceivesOrderStatusNotifications(),
                customer.getConsentDateFrom(), customer.getConsentDateTo(), customer.getProcessingDateFrom(),
                customer.getProcessingDateTo(), customer.getGender(),
                customer.getPersonalDataStatus() == PersonalDataStatus.ANONYMIZED, personalDataConsentStatus,
                counteragentInfo);
    }

    /**
     * Null for DTOs from the name-and-phone factory and when the organization factory receives a
     * null id; convert always sets it.
     */
    public
    @Nullable
    UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public
    @Nullable
    String getName() {
        return name;
    }

    /**
     * In convert this is the customer's first main phone, which is why that number is left out of
     * the additional phones.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public
    @Nullable
    UUID getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable UUID externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns the DTO's own list, not a copy, so adding to or removing from it changes this DTO.
     * The field is final and initialized at declaration, so this never returns null despite the
     * mark.
     */
    public
    @Nullable
    List<CustomerPhoneDto> getAdditionalPhones() {
        return additionalPhones;
    }

    /**
     * Returns the live list, which is never null because the field is final and set at
     * declaration.
     */
    public
    @Nullable
    List<AddressDto> getAddresses() {
        return addresses;
    }

    public
    @Nullable
    String getSurName() {
        return surName;
    }

    public
    @Nullable
    String getNick() {
        return nick;
    }

    public void setNick(@Nullable String nick) {
        this.nick = nick;
    }

    public
    @Nullable
    String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    /**
     * Holds the string made by DateUtils.DATE_FORMAT in the constructor, or whatever setBirthday
     * last stored.
     */
    public
    @Nullable
    String getBirthday() {
        return birthday;
    }

    /**
     * The string is stored as given; it is neither parsed nor checked against
     * DateUtils.DATE_FORMAT.
     */
    public void setBirthday(@Nullable String birthday) {
        this.birthday = birthday;
    }

    public
    @Nullable
    String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    /**
     * A null flag is read as true, so this getter always yields a primitive boolean.
     */
    public boolean isShouldReceivePromoActionsInfo() {
        return shouldReceivePromoActionsInfo == null ? true : shouldReceivePromoActionsInfo;
    }

    public void setShouldReceivePromoActionsInfo(boolean shouldReceivePromoActionsInfo) {
        this.shouldReceivePromoActionsInfo = shouldReceivePromoActionsInfo;
    }

    public
    @NotNull
    Gender getSex() {
        return sex;
    }

    public void setSex(@NotNull Gender sex) {
        this.sex = sex;
    }

    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    public
    @NotNull
    PersonalDataConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(@NotNull PersonalDataConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * Returns the boxed value, which may be null after setShouldReceiveLoyaltyInfo(null).
     */
    public Boolean isShouldReceiveLoyaltyInfo() {
        return shouldReceiveLoyaltyInfo;
    }

    /**
     * Reads the same field as getShouldReceiveOrderStatusInfo.
     */
    public Boolean isShouldReceiveOrderStatusInfo() {
        return shouldReceiveOrderStatusInfo;
    }

    public void setShouldReceiveLoyaltyInfo(Boolean shouldReceiveLoyaltyInfo) {
        this.shouldReceiveLoyaltyInfo = shouldReceiveLoyaltyInfo;
    }

    public String getPersonalDataConsentFrom() {
        return personalDataConsentFrom;
    }

    public void setPersonalDataConsentFrom(String personalDataConsentFrom) {
        this.personalDataConsentFrom = personalDataConsentFrom;
    }

    public String getPersonalDataConsentTo() {
        return personalDataConsentTo;
    }

    public void setPersonalDataConsentTo(String personalDataConsentTo) {
        this.personalDataConsentTo = personalDataConsentTo;
    }

    public String getPersonalDataProcessingFrom() {
        return personalDataProcessingFrom;
    }

    public void setPersonalDataProcessingFrom(String personalDataProcessingFrom) {
        this.personalDataProcessingFrom = personalDataProcessingFrom;
    }

    public String getPersonalDataProcessingTo() {
        return personalDataProcessingTo;
    }

    public void setPersonalDataProcessingTo(String personalDataProcessingTo) {
        this.personalDataProcessingTo = personalDataProcessingTo;
    }

    public Boolean getShouldReceiveOrderStatusInfo() {
        return shouldReceiveOrderStatusInfo;
    }

    /**
     * Accepts null, which both order-status getters then return unchanged.
     */
    public void setShouldReceiveOrderStatusInfo(Boolean shouldReceiveOrderStatusInfo) {
        this.shouldReceiveOrderStatusInfo = shouldReceiveOrderStatusInfo;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public @Nullable CustomerOrganizationDetailsInfoDto getCounteragentInfo() {
        return counteragentInfo;
    }

    public void setCounteragentInfo(@Nullable CustomerOrganizationDetailsInfoDto counteragentInfo) {
        this.counteragentInfo = counteragentInfo;
    }
}
