/*
 * Persistent, cached record of a delivery terminal tied to a cash Terminal. It holds registration
 * and deletion flags, names, department and group ids, embedded settings and time zone data, the
 * RMS version and protocol number last reported, a price category, an address and technical notes.
 * Most members are plain accessors. allowExchange combines the two flags, isProtocolSupported
 * checks a DeliveryPluginProtocol against the reported number, and getFullName feeds
 * toStringOverride. New instances come from the static factory, which fills default settings on
 * top of the protected constructor's fresh id.
 */
package resto.delivery.terminal;

import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.pricing.ClientPriceCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.replication.ServerInstance;

/**
 * Терминал доставки, привязанный к кассовому {@link Terminal}.
 */
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Entity
@AccessType("field")
public class DeliveryTerminal extends CachedEntity
{

    /**
     * Returns a constant 0; no field of this class is read.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * Привязанный к этому DeliveryTerminal Terminal.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Terminal terminal;
    /**
     * A typed handle naming the field "terminal" for property-based queries. The string has to
     * stay equal to the field name.
     */
    public static final Property<Terminal> TERMINAL = new Property<Terminal>("terminal");


    /**
     * Вид бизнеса для терминала. Может быть не заполнен.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Conception conception;

    /**
     * Зарегистрирован ли терминал.
     */
    @Column
    private boolean registered;
    /**
     * This is a raw Property, so its Boolean type is not checked by the compiler. The string has
     * to match the field "registered".
     */
    public static final Property<Boolean> REGISTERED = new Property("registered");

    /**
     * Удален ли терминал.
     */
    @Column
    private boolean deleted;
    /**
     * This is a raw Property like REGISTERED. The string has to match the field "deleted".
     */
    public static final Property<Boolean> DELETED = new Property("deleted");

    /**
     * Имя терминала.
     */
    @Column
    private String name;

    /**
     * Переопределенное администратором имя для терминала, показываемое кассиру.
     */
    @NotNull
    @DefaultString("")
    @Column
    @org.jetbrains.annotations.NotNull
    private String customName = "";

    /**
     * Ссылка на ресторан, которому принадлежит данный кассовый терминал.
     */
    @Column
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid departmentEntityId;
    /**
     * Handle for querying terminals by the owning department's id; the string must equal the field
     * name.
     */
    public static final Property<Guid> DEPARTMENT_ENTITY_ID = new Property<Guid>("departmentEntityId");

    /**
     * Идентификатор группы доставки. Необязателен.
     */
    @Column
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid groupId;

    /**
     * Дополнительные настройки терминала.
     */
    @Nullable
    @Embedded
    @DefaultNull
    private DeliveryTerminalSettings terminalSettings;

    /**
     * Версия RMS (полная строка, которую видно в about), отчитавшаяся последней.
     */
    @Column
    private String fullRMSVersion;

    /**
     * Отчитанная терминалом версия протокола, предельно допустимая для текущего терминала.
     */
    @Column
    @DefaultNull
    @Nullable
    private Integer protocolVersion;

    // Категория цен, по которой формируется цена в RMS при добавлении блюда в чек.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ClientPriceCategory clientPriceCategory;

    // Адрес терминала
    @Column
    @DefaultNull
    @Nullable
    private String address;

    // Техническая информация о терминале
    @Column(length = 1000)
    @DefaultNull
    @Nullable
    private String technicalInformation;

    // Настройки часового пояса терминала
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneInfo timeZoneInfo;

    /**
     * Each call draws a new id from Guid.next(). Callers outside the package build instances
     * through createDeliveryTerminalWithDefaultSettings.
     */
    protected DeliveryTerminal()
    {
        super(Guid.next());
    }

    /**
     * Copies each argument into its field and leaves conception, address, technicalInformation and
     * timeZoneInfo null. The NotNull marks are annotations only; this method itself does no null
     * checks.
     */
    public static DeliveryTerminal createDeliveryTerminalWithDefaultSettings(@org.jetbrains.annotations.NotNull Terminal terminal,
                                                                             @org.jetbrains.annotations.NotNull Guid departmentEntityId, boolean registered, boolean deleted,
                                                                             String name, @org.jetbrains.annotations.NotNull String customName, @Nullable Guid groupId,
                                                                             String fullRMSVersion, @Nullable Integer protocolVersion, @Nullable ClientPriceCategory clientPriceCategory)
    {
        DeliveryTerminal deliveryTerminal = new DeliveryTerminal();
        deliveryTerminal.terminal = terminal;
        deliveryTerminal.departmentEntityId = departmentEntityId;
        deliveryTerminal.registered = registered;
        deliveryTerminal.name = name;
        deliveryTerminal.customName = customName;
        deliveryTerminal.groupId = groupId;
        deliveryTerminal.deleted = deleted;
        // Every terminal built here gets a new DeliveryTerminalSettings(60, 15), whatever
        // arguments are passed.
        deliveryTerminal.setTerminalSettings(new DeliveryTerminalSettings(60, 15));
        deliveryTerminal.fullRMSVersion = fullRMSVersion;
        deliveryTerminal.protocolVersion = protocolVersion;
        deliveryTerminal.clientPriceCategory = clientPriceCategory;
        return deliveryTerminal;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryTerminalSettings getTerminalSettings()
    {
        return terminalSettings;
    }

    public void setTerminalSettings(@org.jetbrains.annotations.NotNull DeliveryTerminalSettings terminalSettings)
    {
        this.terminalSettings = terminalSettings;
    }

    /**
     * @return Terminal, если он был инициализирован, иначе null.
     */
    @Nullable
    public Terminal getTerminal()
    {
        return terminal;
    }

    /**
     * @return Terminal, если он был инициализирован. Если он не задан, бросается RestoException
     */
    @org.jetbrains.annotations.NotNull
    public Terminal getTerminalStrict()
    {
        // Fails with a RestoException instead of returning null, so callers that need a terminal
        // stop at this point.
        if (terminal == null) {
            throw RestoException.format("Terminal must not be null in CallCenter: %s", this);
        } else {
            return terminal;
        }
    }

    public void setTerminal(@org.jetbrains.annotations.NotNull Terminal terminal)
    {
        this.terminal = terminal;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getCustomName()
    {
        return customName;
    }

    public void setCustomName(@org.jetbrains.annotations.NotNull String name)
    {
        this.customName = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getFullName()
    {
        // If customName is null, empty or whitespace only, the result is the bare name. Otherwise
        // both parts are shown: customName "Hall" with name "T1" gives "Hall (T1)".
        return StringUtils.isBlank(customName) ? name : String.format("%s (%s)", customName, name);
    }

    @Nullable
    public Guid getDepartmentEntityId()
    {
        return departmentEntityId;
    }

    public void setDepartmentEntityId(@Nullable Guid departmentEntityId)
    {
        this.departmentEntityId = departmentEntityId;
    }

    @Nullable
    public Guid getGroupId()
    {
        return groupId;
    }

    public void setGroupId(@Nullable Guid groupId)
    {
        this.groupId = groupId;
    }

    @Nullable
    public Conception getConception()
    {
        return conception;
    }

    public void setConception(@Nullable Conception conception)
    {
        this.conception = conception;
    }

    public String getFullRMSVersion()
    {
        return fullRMSVersion;
    }

    public void setFullRMSVersion(String fullRMSVersion)
    {
        this.fullRMSVersion = fullRMSVersion;
    }

    @Nullable
    public Integer getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(@Nullable Integer protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    @Nullable
    public ClientPriceCategory getClientPriceCategory()
    {
        return clientPriceCategory;
    }

    public void setClientPriceCategory(@Nullable ClientPriceCategory clientPriceCategory)
    {
        this.clientPriceCategory = clientPriceCategory;
    }
    @Nullable
    public String getAddress()
    {
        return address;
    }

    public void setAddress(@Nullable String address)
    {
        this.address = address;
    }

    @Nullable
    public String getTechnicalInformation()
    {
        return technicalInformation;
    }

    public void setTechnicalInformation(@Nullable String technicalInformation)
    {
        this.technicalInformation = technicalInformation;
    }

    @Nullable
    public DeliveryTerminalTimeZoneInfo getTimeZoneInfo()
    {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(@Nullable DeliveryTerminalTimeZoneInfo timeZoneInfo)
    {
        this.timeZoneInfo = timeZoneInfo;
    }

    /**
     * Разрешен ли обмен с данным терминалом: терминал не удален и зарегистрирован.
     */
    public boolean allowExchange()
    {
        // Both conditions must hold. Registered and not deleted gives true; registered but
        // deleted, or unregistered, gives false.
        return !isDeleted() && isRegistered();
    }

    /**
     * Возвращает true, если указанная версия протокола поддерживается терминалом.
     * @param deliveryPluginProtocol Проверяемая версия протокола.
     */
    public boolean isProtocolSupported(DeliveryPluginProtocol deliveryPluginProtocol)
    {
        // A terminal that never reported a version supports only ZERO_VERSION and rejects every
        // other constant, BASIC included.
        if (protocolVersion == null) {
            return Objects.equal(deliveryPluginProtocol, DeliveryPluginProtocol.ZERO_VERSION);
        }
        // Compares numbers inclusively. With protocolVersion 11, ORDER_TYPE (10) and
        // MULTIPLE_CASH_REGISTERS (11) are supported, while DELAY_PREDICTION (15) is not.
        return deliveryPluginProtocol.getVersion() <= protocolVersion;
    }

    public boolean belongsToCurrentDepartment()
    {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Looks up the ServerInstance singleton on every call and takes its RMS department.
        DepartmentEntity serverDepartment = entityManager.getSingleton(ServerInstance.class).getRmsDepartment();
        // If departmentEntityId is null, equals(null) returns false under the Object contract, so
        // a terminal with no department never belongs to the current one.
        return serverDepartment.getId().equals(getDepartmentEntityId());
    }

    @Override
    protected String toStringOverride()
    {
        // Adds the full name in braces after the base text, for example "… {Hall (T1)}".
        return String.format("%s {%s}", super.toStringOverride(), getFullName());
    }

}
