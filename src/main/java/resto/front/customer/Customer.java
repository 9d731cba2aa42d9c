/*
 * Persistent customer record mapped to the Customer table. It holds the name, personal-data
 * consent state and periods, three contact lists (addresses, phones, emails) kept in their own
 * join tables, optional embedded organization and black-list details, notification flags and
 * replication counters. Hibernate loads the three lists eagerly by subselect. afterLoad then
 * strips null slots from them, and each list getter strips nulls again on every call before
 * returning the live list. toStringForUser builds a one-line readable summary, and
 * toStringOverride uses it with masking on; the ComparableProperty constants name mapped property
 * paths for building queries.
 */
package resto.front.customer;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.classic.Lifecycle;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.loaders.WithAfterLoad;
import resto.db.upgrade.FillFactorGroup;
import resto.front.Gender;
import resto.front.User;
import resto.front.address.Address;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.card.DiscountCardType;
import resto.front.marketing.MarketingSource;
import resto.front.reserve.Region;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.WithGlobalRevision;
import resto.replication.WithLocalRevision;
import resto.utils.DateUtils;
import resto.utils.PhoneUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.entitylock.EntityLockingRequired;
import resto.utils.log4j.RestoLogger;

/**
 * Entity mapped with field access, so Hibernate reads and writes the private fields directly and
 * the null-stripping in the list getters does not run during persistence. The two filtered indexes
 * cover only rows whose counteragent code column is not null.
 */
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@AccessType("field")
@DataClass
@Table(name = "Customer")
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = {
                @TableIndex(columnNames = {"blackListInfo_inBlackList", "deleted", "revision"}), // index for black listed customers
                @TableIndex(columnNames = {"counteragentInfo_accountingReasonCode", "deleted"}, filteringCondition = "counteragentInfo_accountingReasonCode IS NOT NULL"),
                @TableIndex(columnNames = {"counteragentInfo_code", "deleted"}, filteringCondition = "counteragentInfo_code IS NOT NULL"),
                @TableIndex(columnNames = {"revision", "revisionPart", "id"}),
                @TableIndex(columnNames = {"consentDateTo"}),
                @TableIndex(columnNames = {"processingDateTo"})
        })
@DependsOn({City.class, Street.class, Region.class, MarketingSource.class, User.class})
@FrontSourceEntity
public class Customer extends CachedEntity implements Lifecycle, CachedEntityWithItems, EntityLockingRequired, WithAfterLoad, WithLocalRevision, WithGlobalRevision {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    // Used as the length of the comment column; setComment applies no length check of its own.
    public static final int MAX_COMMENT_LENGTH = 500;
    // Property-path constants for queries; dotted paths such as counteragentInfo.code reach fields
    // inside the embedded components rather than top-level properties.
    public static final ComparableProperty<Boolean> DELETED = new ComparableProperty<Boolean>("deleted");
    public static final ComparableProperty<Date> DATE_CREATED = new ComparableProperty<Date>("dateCreated");
    public static final ComparableProperty<String> COUNTERAGENT_CODE = new ComparableProperty<String>("counteragentInfo.code");
    public static final ComparableProperty<String> COUNTERAGENT_ACCOUNT_REASON_CODE = new ComparableProperty<String>("counteragentInfo.accountingReasonCode");
    public static final ComparableProperty<Guid> IIKO_BIZ_ID = new ComparableProperty<Guid>("iikoBizInfo.iikoNetId");
    public static final ComparableProperty<Boolean> IS_IN_BLACK_LIST = new ComparableProperty<Boolean>("blackListInfo.inBlackList");
    public static final ComparableProperty<Integer> REVISION_PART_PROPERTY = new ComparableProperty<Integer>("revisionPart");

    // Appears as a column in three of the declared indexes, next to the black-list flag and each
    // of the two counteragent codes.
    @Column
    private boolean deleted = false;

    // Three-state consent: null means no answer recorded, distinct from an explicit false; the
    // no-arg and name-only constructors start it at null.
    @Column
    @SuppressWarnings("WeakerAccess")
    @Nullable
    private Boolean personalDataConsent;

    // Stored by enum constant name in a column 10 characters long, so constant names must stay
    // within ten characters.
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PersonalDataStatus personalDataStatus;

    @Nullable
    private Date consentDateFrom;

    @Nullable
    private Date consentDateTo;

    @Nullable
    private Date processingDateFrom;

    @Nullable
    private Date processingDateTo;

    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    @Column
    private String surname;

    @Column
    private String nick;

    @Column(length = MAX_COMMENT_LENGTH)
    private String comment;

    @Column
    private String cardNumber;

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCardType discountCardType;

    // Ordered by list_index in the CustomersAddresses join table and loaded eagerly with one
    // subselect for all customers of a query. Gaps in list_index come back as null elements, which
    // afterLoad and getAddresses remove.
    @CollectionOfElements(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersAddresses", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(value = FetchMode.SUBSELECT)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Address> addresses = Lists.newArrayList();

    // The phone number column of CustomersPhones gets its own index; in memory, containsPhone does
    // the matching check against this list.
    @CollectionOfElements(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersPhones", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(value = FetchMode.SUBSELECT)
    @TableIndexes(@TableIndex(columnNames = {"phones_element_phoneNumber"}))
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CustomerPhone> phones = Lists.newArrayList();

    @CollectionOfElements(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersEmails", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(value = FetchMode.SUBSELECT)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CustomerEmail> emails = Lists.newArrayList();

    // Embedded components: a loaded component whose columns are all null comes back as null, so
    // callers must check for null before reading its fields.
    @Embedded
    @DefaultNull
    @Nullable
    private CustomerOrganizationDetailsInfo counteragentInfo;

    // Nullable; callers must treat null separately before doing arithmetic on it.
    @Column
    @DefaultNumber(0)
    @Nullable
    private BigDecimal initialBalance;

    @Embedded
    @DefaultNull
    @Nullable
    private CustomerIikoNetInfo iikoBizInfo;

    @Embedded
    @DefaultNull
    @Nullable
    private BlackListInfo blackListInfo;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MarketingSource marketingSource;

    @DefaultNull
    @Nullable
    private Date dateCreated;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User linkedCounteragent;

    @DefaultNull
    @Nullable
    private Date dateLatestSurvey;

    // Defaults to NOT_SPECIFIED so the non-null contract holds for new objects, including those
    // built by the no-arg constructor.
    @org.jetbrains.annotations.NotNull
    private Gender gender = Gender.NOT_SPECIFIED;

    @DefaultNull
    @Nullable
    private Date birthdate;

    // These three flags feed isReceivesAnyNotifications and isReceivesNotificationsAllSame; a
    // newly constructed object starts with all three false, since no constructor sets them.
    @DefaultBool(true)
    private boolean receivesOrderStatusNotifications;

    @DefaultBool(false)
    private boolean receivesLoyaltySystemNotifications;

    @DefaultBool(false)
    private boolean receivesPromotionalNotifications;

    @DefaultNull
    @Nullable
    private Date lastOrderDate;

    // Replication counters served through the WithLocalRevision and WithGlobalRevision overrides
    // at the end of the class; revisionPart is indexed together with the revision and id columns.
    @DefaultNumber(0)
    private int revisionPart;

    // timestamp and timestampId are only stored and returned here; no method of this class changes
    // them.
    @DefaultNumber(1)
    private long timestamp;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid timestampId;

    // Generates a fresh Guid but leaves name and personalDataStatus null, so callers must set both
    // before getName or getPersonalDataStatus can meet their non-null contracts.
    @ConstructorWithoutArgs(publicInSharp = true)
    public Customer() {
        super(Guid.next());
        name = null;
        personalDataConsent = null;
        personalDataStatus = null;
    }

    // Uses the given id instead of a new one and marks the personal data as PROVIDED; consent may
    // be null for an unanswered consent.
    public Customer(@org.jetbrains.annotations.NotNull Guid id, @Nullable Boolean consent, @org.jetbrains.annotations.NotNull String name) {
        super(id);
        this.personalDataConsent = consent;
        this.personalDataStatus = PersonalDataStatus.PROVIDED;
        this.name = name;
    }

    // Chains to the no-arg constructor for a new Guid, then fills in the name and sets status
    // PROVIDED with consent unanswered.
    public Customer(@org.jetbrains.annotations.NotNull String name) {
        this();
        this.name = name;
        this.personalDataConsent = null;
        this.personalDataStatus = PersonalDataStatus.PROVIDED;
    }

    // The item count is taken from addresses, phones and emails together via
    // CollectionsUtil.tryGetSize, reading the fields directly rather than through the
    // null-stripping getters.
    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(addresses, phones, emails);
    }

    // In the classic Lifecycle contract, returning false means the save, update or delete is not
    // vetoed; none of these callbacks changes state.
    @Override
    public boolean onSave(Session s) throws CallbackException {
        return false;
    }

    @Override
    public boolean onUpdate(Session s) throws CallbackException {
        return false;
    }

    @Override
    public boolean onDelete(Session s) throws CallbackException {
        return false;
    }

    // Does nothing; the null cleanup of the lists runs in afterLoad.
    @Override
    public void onLoad(Session s, Serializable id) {
    }

    // Runs the null cleanup on each list right after loading, so code that reads the fields
    // directly also sees lists without gaps.
    @Override
    public void afterLoad() {
        LOG.trace.format("Customer.afterLoad: %s", getId());
        fixCustomerNulls("addresses", addresses);
        fixCustomerNulls("phones", phones);
        fixCustomerNulls("emails", emails);
    }

    // Removes every null element from the list in place and logs a warning with the count only
    // when something was removed. Example: a phones list loaded as [p0, null, p2] has oldSize 3;
    // after removeIf its size is 2, so the message reports 1 null removed.
    private <T> void fixCustomerNulls(@org.jetbrains.annotations.NotNull String fieldName, @org.jetbrains.annotations.NotNull List<T> list) {
        final int oldSize = list.size();
        boolean removed = list.removeIf(Objects::isNull);
        if (removed) {
            LOG.warn.format("Fixing gap in Customer.%s: %d null(s) removed: %s",
                    fieldName, oldSize - list.size(), this);
        }
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Boolean getPersonalDataConsent() {
        return this.personalDataConsent;
    }

    public void setPersonalDataConsent(@Nullable Boolean personalDataConsent) {
        this.personalDataConsent = personalDataConsent;
    }

    @org.jetbrains.annotations.NotNull
    public PersonalDataStatus getPersonalDataStatus() {
        return this.personalDataStatus;
    }

    public void setPersonalDataStatus(@org.jetbrains.annotations.NotNull PersonalDataStatus personalDataStatus) {
        this.personalDataStatus = personalDataStatus;
    }

    @Nullable
    public Date getConsentDateFrom() {
        return this.consentDateFrom;
    }

    // Date setters store the result of DateUtils.copyDate, while the getters return the stored
    // Date instance as is.
    public void setConsentDateFrom(@Nullable Date consentDateFrom) {
        this.consentDateFrom = DateUtils.copyDate(consentDateFrom);
    }

    @Nullable
    public Date getConsentDateTo() {
        return this.consentDateTo;
    }

    public void setConsentDateTo(@Nullable Date consentDateTo) {
        this.consentDateTo = DateUtils.copyDate(consentDateTo);
    }

    @Nullable
    public Date getProcessingDateFrom() {
        return this.processingDateFrom;
    }

    public void setProcessingDateFrom(@Nullable Date processingDateFrom) {
        this.processingDateFrom = DateUtils.copyDate(processingDateFrom);
    }

    @Nullable
    public Date getProcessingDateTo() {
        return this.processingDateTo;
    }

    public void setProcessingDateTo(@Nullable Date processingDateTo) {
        this.processingDateTo = DateUtils.copyDate(processingDateTo);
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return this.name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public String getSurname() {
        return this.surname;
    }

    public void setSurname(@Nullable String surname) {
        this.surname = surname;
    }

    public String getNick() {
        return this.nick;
    }

    public void setNick(@Nullable String nick) {
        this.nick = nick;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    // Strips null elements from the live list on every call and returns that same list, so changes
    // made by the caller go straight into the entity.
    @org.jetbrains.annotations.NotNull
    public List<CustomerPhone> getPhones() {
        phones.removeIf(p -> p == null);
        return this.phones;
    }

    // Stores the caller's list object itself; nulls in it are removed only on the next getter call
    // or load.
    public void setPhones(@org.jetbrains.annotations.NotNull List<CustomerPhone> phones) {
        this.phones = phones;
    }

    @org.jetbrains.annotations.NotNull
    public List<CustomerEmail> getEmails() {
        emails.removeIf(p -> p == null);
        return this.emails;
    }

    public void setEmails(@org.jetbrains.annotations.NotNull List<CustomerEmail> emails) {
        this.emails = emails;
    }

    @Nullable
    public DiscountCardType getDiscountCardType() {
        return this.discountCardType;
    }

    public void setDiscountCardType(@Nullable DiscountCardType discountCardType) {
        this.discountCardType = discountCardType;
    }

    @org.jetbrains.annotations.NotNull
    public List<Address> getAddresses() {
        addresses.removeIf(p -> p == null);
        return this.addresses;
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull List<Address> addresses) {
        this.addresses = addresses;
    }

    @Nullable
    public CustomerOrganizationDetailsInfo getCounteragentInfo() {
        return counteragentInfo;
    }

    public void setCounteragentInfo(@Nullable CustomerOrganizationDetailsInfo counteragentInfo) {
        this.counteragentInfo = counteragentInfo;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    // Appends the customer summary with hidePersonalData true, so the main phone and email are
    // masked; surname, name, nick, card number and comment appear unmasked.
    @Override
    protected String toStringOverride() {
        return String.format("%s {%s}", super.toStringOverride(), toStringForUser(this, null, null, true));
    }

    // Builds a space-separated summary in fixed order: surname, name, first main phone, nick,
    // first main email, card number, comment. The phone, nick, email and card parts each go
    // through a localized one-argument pattern. Example: surname S, name N, nick K and nothing
    // else gives S N followed by the localized nick text and a trailing space.
    public static String toStringForUser(@Nullable Customer customer
                                    , @Nullable String customerName
                                    , @Nullable String customerPhone
                                    , boolean hidePersonalData) {
        StringBuilder result = new StringBuilder();
        // Without a customer, the fallback uses the name and phone supplied by the caller; a null
        // customerPhone is still formatted and appears as the text null.
        if (customer == null) {
            if (StringUtils.isNotEmpty(customerName)) {
                result.append(String.format("%s ", customerName));
            }
            result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PhoneNumber), customerPhone));
            return result.toString();
        }
        // имя
        if  (StringUtils.isNotEmpty(customer.surname)) {
            // Surname is checked with isNotEmpty, so a whitespace-only surname is still appended,
            // unlike nick, card number and comment, which use isNotBlank.
            result.append(String.format("%s ", customer.surname));
        }
        result.append(String.format("%s ", customer.name));
        // телефон
        for(CustomerPhone phone : customer.phones) {
            // Only the first phone flagged main is shown, and the break skips any later main
            // phones; if no phone is main, the phone part is left out entirely.
            if (phone.isMain()) {
                // Masking applies only when hidePersonalData is set.
                final String phoneNumber = hidePersonalData ? PhoneUtils.maskPhone(phone.getPhoneNumber()) : phone.getPhoneNumber();
                result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PhoneNumber), phoneNumber));
                result.append(" ");
                break;
            }
        }
        //Никнейм
        if (StringUtils.isNotBlank(customer.nick)) {
            result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.Nick), customer.nick));
            result.append(" ");
        }
        // е-мейл
        for(CustomerEmail customerEmail : customer.emails) {
            // Same rule as phones: only the first email flagged main is shown, masked when
            // requested, and the email part is left out if none is main.
            if (customerEmail.isMain()) {
                final String email = hidePersonalData ? PhoneUtils.maskEmail(customerEmail.getEmail()) : customerEmail.getEmail();
                result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.Email), email));
                result.append(" ");
                break;
            }
        }
        // номер карты
        if (StringUtils.isNotBlank(customer.cardNumber)) {
            result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.CardNumber), customer.cardNumber));
            result.append(" ");
        }
        // комментарий
        if (StringUtils.isNotBlank(customer.comment)) {
            // The comment is appended last with no trailing space; when it is absent, the result
            // ends with the space left by the previous part.
            result.append(customer.comment);
        }
        return result.toString();
    }

    @Nullable
    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public void setInitialBalance(@Nullable BigDecimal balance) {
        this.initialBalance = balance;
    }

    @Nullable
    public CustomerIikoNetInfo getIikoBizInfo() {
        return iikoBizInfo;
    }

    public void setIikoBizInfo(@Nullable CustomerIikoNetInfo iikoBizInfo) {
        this.iikoBizInfo = iikoBizInfo;
    }

    @Nullable
    public BlackListInfo getBlackListInfo() {
        return blackListInfo;
    }

    public void setBlackListInfo(@Nullable BlackListInfo blackListInfo) {
        this.blackListInfo = blackListInfo;
    }

    @Nullable
    public MarketingSource getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSource marketingSource) {
        this.marketingSource = marketingSource;
    }

    // true если у клиента есть указанный телефон
    public boolean containsPhone(@org.jetbrains.annotations.NotNull String phone) {
        // Goes through getPhones, so null entries are stripped first; matching is plain equality
        // ignoring letter case, with no normalization of spacing or number format.
        for (CustomerPhone customerPhone : getPhones()) {
            if (customerPhone.getPhoneNumber().equalsIgnoreCase(phone)) {
                return true;
            }
        }
        return false;
    }

    // true если у клиента есть указанный email
    public boolean containsEmail(@org.jetbrains.annotations.NotNull String email) {
        // Same as containsPhone but for emails: case-insensitive equality after nulls are
        // stripped.
        for (CustomerEmail customerEmail : getEmails()) {
            if (customerEmail.getEmail().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getFirstMainPhone() {
        // Returns the number of the first phone flagged main, or null when none is, even if the
        // list holds phones that are not main.
        for (CustomerPhone customerPhone : getPhones()) {
            if (customerPhone.isMain()) {
                return customerPhone.getPhoneNumber();
            }
        }
        return null;
    }

    @Nullable
    public String getFirstEmail() {
        // Unlike getFirstMainPhone, this ignores the main flag and returns the first email in list
        // order, or null for an empty list.
        return getEmails().stream().map(CustomerEmail::getEmail).findFirst().orElse(null);
    }

    @Nullable
    public User getLinkedCounteragent() {
        return linkedCounteragent;
    }

    public void setLinkedCounteragent(@Nullable User linkedCounteragent) {
        this.linkedCounteragent = linkedCounteragent;
    }

    @Nullable
    public Date getDateLatestSurvey() {
        return dateLatestSurvey;
    }

    public void setDateLatestSurvey(@Nullable Date dateLatestSurvey) {
        this.dateLatestSurvey = DateUtils.copyDate(dateLatestSurvey);
    }

    @org.jetbrains.annotations.NotNull
    public Gender getGender() {
        return gender;
    }

    public void setGender(@org.jetbrains.annotations.NotNull Gender gender) {
        this.gender = gender;
    }

    @Nullable
    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(@Nullable Date birthdate) {
        this.birthdate = DateUtils.copyDate(birthdate);
    }

    // Есть ли хоть тип уведомлений
    public boolean isReceivesAnyNotifications() {
        // True when at least one of the three notification flags is set.
        return this.receivesOrderStatusNotifications || this.receivesLoyaltySystemNotifications || this.receivesPromotionalNotifications;
    }

    // Все типы уведомлений либо включены, либо выключены
    public boolean isReceivesNotificationsAllSame() {
        // True when all three flags agree. Example: order status true, loyalty false and
        // promotional false gives false; all three false gives true, and all three true gives
        // true.
        return (this.receivesOrderStatusNotifications && this.receivesLoyaltySystemNotifications && this.receivesPromotionalNotifications) || (!this.receivesOrderStatusNotifications && !this.receivesLoyaltySystemNotifications && !this.receivesPromotionalNotifications);
    }

    public boolean isReceivesOrderStatusNotifications() {
        return receivesOrderStatusNotifications;
    }

    public void setReceivesOrderStatusNotifications(boolean receivesOrderStatusNotifications) {
        this.receivesOrderStatusNotifications = receivesOrderStatusNotifications;
    }

    public boolean isReceivesLoyaltySystemNotifications() {
        return receivesLoyaltySystemNotifications;
    }

    public void setReceivesLoyaltySystemNotifications(boolean receivesLoyaltySystemNotifications) {
        this.receivesLoyaltySystemNotifications = receivesLoyaltySystemNotifications;
    }

    public boolean isReceivesPromotionalNotifications() {
        return receivesPromotionalNotifications;
    }

    public void setReceivesPromotionalNotifications(boolean receivesPromotionalNotifications) {
        this.receivesPromotionalNotifications = receivesPromotionalNotifications;
    }

    @Nullable
    public Date getLastOrderDate() {
        return lastOrderDate;
    }

    public void setLastOrderDate(@Nullable Date lastOrderDate) {
        this.lastOrderDate = DateUtils.copyDate(lastOrderDate);
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    @Override
    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    @Override
    public Guid getTimestampId() {
        return timestampId;
    }

    @Override
    public void setTimestampId(@Nullable Guid timestampId) {
        this.timestampId = timestampId;
    }
}
