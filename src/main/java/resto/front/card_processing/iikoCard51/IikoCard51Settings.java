/*
 * Holds the persisted, root-cached configuration for the iikoCard 5.1 integration. It covers an
 * on/off flag, the main server address, message-queue connection parameters with a flag that
 * selects default queue credentials, and the default call-center POS server location and address.
 * It also keeps three maps: per-department settings, marketing campaigns, and the
 * campaign-to-discount mapping. All access is plain field access: no getter copies and no setter
 * validates, so callers share the stored objects. The department set required by
 * MultiDepartmentableEntity is never stored, so these settings cannot be scoped to departments
 * through that interface.
 */
package resto.front.card_processing.iikoCard51;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.DiscountCardType;

/**
 * Настройки интеграции с iikoCard 5.1
 */
@SuppressWarnings("unused")
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoCard51Settings extends PersistedEntity implements MultiDepartmentableEntity {

    /**
     * Включен ли модуль
     */
    @Updatable
    @NotNull
    @DefaultBool(false)
    private boolean enabled = false;

    /**
     * Адрес главного сервера
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String mainServerAddress = "";

    /**
     * Признак того, что для параметров соединения с очередью (хост, логин, протокол, пароль) используются значения по умолчанию.
     */
    @Updatable
    @NotNull
    private boolean useDefaultMqCredentials = true;

    @Deprecated
    @Updatable
    @Nullable
    private Guid relatedType;

    /**
     * Хост очереди
     */
    @Updatable
    @Nullable
    private String mqHost;

    /**
     * Порт очереди
     */
    @Updatable
    @Nullable
    private Integer mqPort;

    /**
     * Протокол очереди
     */
    @Updatable
    @Nullable
    private String mqProtocol;

    /**
     * Логин на очереди
     */
    @Updatable
    @Nullable
    private String mqLogin;

    /**
     * Пароль на очереди
     */
    @Updatable
    @Nullable
    private String mqPassword;

    /**
     * Местоположение сервера для call-центра по-умолчанию
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51PosServerLocation posServerLocationCallCenter = IikoCard51PosServerLocation.SERVER;

    /**
     * Адрес сервера для call-центра по-умолчанию
     */
    @Updatable
    private String posServerAddressCallCenter = "";

    /**
     * Настройки для кафе
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, IikoCard51DepartmentSettings> departmentSpecific = Maps.newHashMap();

    /**
     * Маркетинговые акции iikoCard по организациям
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Guid, Collection<IikoCard51MarketingCampaign>> marketingCampaigns = Maps.newHashMap();

    /**
     * Соответствие iikoCard-акций и iikoFront-скидок
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<IikoCard51MarketingCampaign, DiscountCardType> discountsMapping = Maps.newHashMap();

    // FOR ORM
    @SuppressWarnings("UnusedDeclaration")
    protected IikoCard51Settings() {
    }

    /**
     * Only the id and the main server address are supplied; every other field keeps its
     * initializer. A new instance therefore starts disabled, with default queue credentials
     * selected, the SERVER call-center location, all queue parameters null and all three maps
     * empty.
     */
    public IikoCard51Settings(Guid id, @org.jetbrains.annotations.NotNull String mainServerAddress) {
        super(id);
        this.mainServerAddress = mainServerAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @org.jetbrains.annotations.NotNull
    public String getMainServerAddress() {
        return mainServerAddress;
    }

    public void setMainServerAddress(@org.jetbrains.annotations.NotNull String mainServerAddress) {
        this.mainServerAddress = mainServerAddress;
    }

    /**
     * Returns the stored map itself, so entries the caller adds or removes change this entity
     * directly.
     */
    @org.jetbrains.annotations.NotNull
    public Map<DepartmentEntity, IikoCard51DepartmentSettings> getDepartmentSpecific() {
        return departmentSpecific;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to that map show up
     * here; only the annotation guards against null.
     */
    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoCard51DepartmentSettings> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    public boolean isUseDefaultMqCredentials() {
        return useDefaultMqCredentials;
    }

    public void setUseDefaultMqCredentials(boolean useDefaultMqCredentials) {
        this.useDefaultMqCredentials = useDefaultMqCredentials;
    }

    /**
     * Null unless set; this getter supplies no default value, even when the default-credentials
     * flag is on.
     */
    public @Nullable String getMqHost() {
        return mqHost;
    }

    public void setMqHost(@Nullable String mqHost) {
        this.mqHost = mqHost;
    }

    public @Nullable String getMqLogin() {
        return mqLogin;
    }

    public void setMqLogin(@Nullable String mqLogin) {
        this.mqLogin = mqLogin;
    }

    public @Nullable String getMqPassword() {
        return mqPassword;
    }

    public void setMqPassword(@Nullable String mqPassword) {
        this.mqPassword = mqPassword;
    }

    /**
     * Never null in a freshly constructed instance, which starts at SERVER.
     */
    public @org.jetbrains.annotations.NotNull IikoCard51PosServerLocation getPosServerLocationCallCenter() {
        return posServerLocationCallCenter;
    }

    public void setPosServerLocationCallCenter(@org.jetbrains.annotations.NotNull IikoCard51PosServerLocation posServerLocationCallCenter) {
        this.posServerLocationCallCenter = posServerLocationCallCenter;
    }

    public @org.jetbrains.annotations.NotNull String getPosServerAddressCallCenter() {
        return posServerAddressCallCenter;
    }

    public void setPosServerAddressCallCenter(@org.jetbrains.annotations.NotNull String posServerAddressCallCenter) {
        this.posServerAddressCallCenter = posServerAddressCallCenter;
    }

    /**
     * Returns null rather than an empty set, so callers of the interface must handle null as its
     * own case; the setter below discards its argument, so no department set can ever be attached
     * to these settings.
     */
    @Override
    public @Nullable Set<DepartmentEntity> getDepartments() {
        return null; /* Всегда применяем к текущей организации */
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) { /* Всегда применяем к текущей организации */ }

    /**
     * Each key maps to a collection of campaigns; both the map and the inner collections are
     * returned as stored, so editing them edits the entity.
     */
    @org.jetbrains.annotations.NotNull
    public Map<Guid, Collection<IikoCard51MarketingCampaign>> getMarketingCampaigns() {
        return marketingCampaigns;
    }

    public void setMarketingCampaigns(@org.jetbrains.annotations.NotNull Map<Guid, Collection<IikoCard51MarketingCampaign>> marketingCampaigns) {
        this.marketingCampaigns = marketingCampaigns;
    }

    /**
     * Lookups in this hash map depend on equals and hashCode of IikoCard51MarketingCampaign, so a
     * campaign object changed after insertion may no longer be found.
     */
    @org.jetbrains.annotations.NotNull
    public Map<IikoCard51MarketingCampaign, DiscountCardType> getDiscountsMapping() {
        return discountsMapping;
    }

    public void setDiscountsMapping(@org.jetbrains.annotations.NotNull Map<IikoCard51MarketingCampaign, DiscountCardType> discountsMapping) {
        this.discountsMapping = discountsMapping;
    }

    /**
     * The port is an Integer rather than an int so that it can stay null, like the other queue
     * fields, when nothing is configured.
     */
    public @Nullable Integer getMqPort() {
        return mqPort;
    }

    public void setMqPort(@Nullable Integer mqPort) {
        this.mqPort = mqPort;
    }

    public @Nullable String getMqProtocol() {
        return mqProtocol;
    }

    public void setMqProtocol(@Nullable String mqProtocol) {
        this.mqProtocol = mqProtocol;
    }
}
