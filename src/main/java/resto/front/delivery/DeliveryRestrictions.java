/*
 * Holds the single persisted set of delivery rules, cached as a root entity under a fixed id. It
 * covers minimum order sums, weekday and time-of-day windows, delivery zones, geocoding options
 * and delivery service cost products. Many rules come in pairs: a "useSame" flag picks either one
 * shared default or the per-item value from a DeliveryRestrictionItem. checkMinSum and fitToDate
 * apply those choices to an order and return null on success or a localized error message.
 * getZonesByAddress turns an address into zone names, and findItemsByZones turns those names back
 * into restriction items.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.brand.out.BrandInfo;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.delivery.geocode.DeliveryGeocodeServiceType;
import resto.front.delivery.geocode.DeliveryZone;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DayTime;

import static java.lang.String.format;
import static resto.localization.LocalizationUtil.getMessage;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryRestrictions extends PersistedEntity {

    /**
     * Every instance gets this same name-based id, so each constructed DeliveryRestrictions has
     * one fixed identity.
     */
    private static final Guid DELIVERY_RESTRICTIONS_ID = Guid.named("DeliveryRestrictions");

    public DeliveryRestrictions() {
        super(DELIVERY_RESTRICTIONS_ID);
    }

    /**
     * The default is parsed with Enum.valueOf from a BrandInfo constant, so a name that matches no
     * constant throws IllegalArgumentException when the entity is constructed.
     */
    @Updatable
    private DeliveryGeocodeServiceType deliveryGeocodeServiceType =
        DeliveryGeocodeServiceType.valueOf(BrandInfo.DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE);

    @DefaultNumber(60)
    @Updatable
    private long defaultDeliveryDurationInMinutes = 60;

    @DefaultBool(true)
    @Updatable
    private boolean useSameDeliveryDuration = true;

    /**
     * Selects, in checkMinSum, between defaultMinSum and the minimum of the
     * DeliveryRestrictionItem passed in.
     */
    @DefaultBool(true)
    @Updatable
    private boolean useSameMinSum;

    /**
     * Null means the shared minimum puts no lower bound on the order sum.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal defaultMinSum;

    /**
     * Selects, in fitToDate, between the defaultFrom/defaultTo window and the window of the item
     * passed in.
     */
    @DefaultBool(false)
    @Updatable
    private boolean useSameWorkTimeInterval = false;

    /**
     * Start of the shared window; null or minute 0 leaves it without a lower bound in checkFrom.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DayTime defaultFrom;

    /**
     * End of the shared window; null or minute 0 leaves it without an upper bound in checkTo.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DayTime defaultTo;

    /**
     * Must be non-blank for isMapPolygonsModeConfigured to return true.
     */
    @DefaultNull
    @Updatable
    private String deliveryRegionsMapUrl;

    /**
     * When true, fitToDate skips the item's weekday bitmask, so every day of the week passes.
     */
    @DefaultBool(false)
    @Updatable
    private boolean useSameRestrictionsOnAllWeek = false;

    @DefaultBool(true)
    @Updatable
    private boolean rejectOnGeocodingError = true;

    /**
     * Gate for deliveryCostProducts: while false that method returns an empty list.
     */
    @DefaultBool(false)
    @Updatable
    private boolean addDeliveryServiceCost = false;

    @DefaultNull
    @Updatable
    @Nullable
    private Set<Guid> orderTypesToAddDeliveryServiceCost;

    /**
     * Picks, in deliveryCostProducts, between the one default product and the products of all
     * restriction items.
     */
    @DefaultBool(true)
    @Updatable
    private boolean useSameDeliveryServiceProduct = true;

    @DefaultNull
    @Updatable
    @Nullable
    private Product defaultDeliveryServiceProduct;

    @DefaultNull
    @Updatable
    @Nullable
    private Account accountDeliveryServiceProduct;

    /**
     * Per-zone rule items, final and changed in place through getRestrictions, so the getter never
     * returns null.
     */
    @Updatable
    @NotNull
    private final Collection<DeliveryRestrictionItem> restrictions = Lists.newArrayList();

    /**
     * Zones whose address entries are matched by getZonesByAddress.
     */
    @Updatable
    @NotNull
    private final Collection<DeliveryZone> deliveryZones = Lists.newArrayList();


    @DefaultBool(false)
    @Updatable
    private boolean useExternalAssignationService = false;

    @Updatable
    @Nullable
    private String externalAssignationServiceUrl;

    @DefaultBool(true)
    @Updatable
    private boolean trustLastCheck = true;

    @Updatable
    @DefaultBool(false)
    private boolean requireExactAddressForGeocoding = false;

    /**
     * Has no default and may be null; isMapPolygonsModeConfigured then reports false, since null
     * is not MAP_POLYGONS.
     */
    @Updatable
    private DeliveryRestrictionsMode zonesMode;

    @NotNull
    public Collection<DeliveryRestrictionItem> getRestrictions() {
        // The assert only runs with assertions enabled; the field is final and initialized, so it
        // holds anyway.
        assert restrictions != null;
        return restrictions;
    }

    public boolean isUseSameMinSum() {
        return useSameMinSum;
    }

    public void setUseSameMinSum(boolean useSameMinSum) {
        this.useSameMinSum = useSameMinSum;
    }

    @Nullable
    public BigDecimal getDefaultMinSum() {
        return defaultMinSum;
    }

    public void setDefaultMinSum(@Nullable BigDecimal defaultMinSum) {
        this.defaultMinSum = defaultMinSum;
    }

    public boolean isUseSameRestrictionsOnAllWeek() {
        return useSameRestrictionsOnAllWeek;
    }

    public void setUseSameRestrictionsOnAllWeek(boolean useSameRestrictionsOnAllWeek) {
        this.useSameRestrictionsOnAllWeek = useSameRestrictionsOnAllWeek;
    }

    @NotNull
    public Collection<DeliveryZone> getDeliveryZones() {
        assert deliveryZones != null;
        return deliveryZones;
    }

    @Nullable
    public DayTime getDefaultFrom() {
        return defaultFrom;
    }

    public void setDefaultFrom(@Nullable DayTime defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    @Nullable
    public DayTime getDefaultTo() {
        return defaultTo;
    }

    public void setDefaultTo(@Nullable DayTime defaultTo) {
        this.defaultTo = defaultTo;
    }

    public boolean isUseSameWorkTimeInterval() {
        return useSameWorkTimeInterval;
    }

    public void setUseSameWorkTimeInterval(boolean useSameWorkTimeInterval) {
        this.useSameWorkTimeInterval = useSameWorkTimeInterval;
    }

    /**
     * Value indicating if order must be rejected (true) or accepted with warning (false) in case of geocoding service error.
     */
    public boolean isRejectOnGeocodingError() {
        return rejectOnGeocodingError;
    }

    public void setRejectOnGeocodingError(boolean rejectOnGeocodingError) {
        this.rejectOnGeocodingError = rejectOnGeocodingError;
    }

    public boolean isUseSameDeliveryDuration() {
        return useSameDeliveryDuration;
    }

    public void setUseSameDeliveryDuration(boolean useSameDeliveryDuration) {
        this.useSameDeliveryDuration = useSameDeliveryDuration;
    }

    /**
     * Общая продолжительность доставки (в минутах) для простых настроек.
     */
    public long getDefaultDeliveryDurationInMinutes() {
        return defaultDeliveryDurationInMinutes;
    }

    public void setDefaultDeliveryDurationInMinutes(long defaultDeliveryDurationInMinutes) {
        this.defaultDeliveryDurationInMinutes = defaultDeliveryDurationInMinutes;
    }

    public String getDeliveryRegionsMapUrl() {
        return deliveryRegionsMapUrl;
    }

    public void setDeliveryRegionsMapUrl(String deliveryRegionsMapUrl) {
        this.deliveryRegionsMapUrl = deliveryRegionsMapUrl;
    }

    @NotNull
    public DeliveryGeocodeServiceType getDeliveryGeocodeServiceType() {
        assert deliveryGeocodeServiceType != null;
        return deliveryGeocodeServiceType;
    }

    public void setDeliveryGeocodeServiceType(@NotNull DeliveryGeocodeServiceType deliveryGeocodeServiceType) {
        this.deliveryGeocodeServiceType = deliveryGeocodeServiceType;
    }

    /**
     * Проверка соответствия минимального чека текущим правилам доставки
     * @param checkedSum - проверяемая сумма
     * @param item - настройки зоны доставки
     * @param isSelfService - для самовывоза проверка никогда не выполняется
     * @return null, если минимальная сумма удовлетворяет условиям доставки, либо сообщение об ошибке
     */
    @Nullable
    public String checkMinSum(@NotNull BigDecimal checkedSum, @Nullable DeliveryRestrictionItem item, boolean isSelfService) {
        // Self-service orders skip the check, whatever the sum and the item.
        if ( isSelfService ) {
            return null;
        }

        // Under the shared minimum, an unset getDefaultMinSum accepts any sum; otherwise it is
        // the bound and appears in the message.
        if (isUseSameMinSum()) {
            // compareTo ignores scale, so a sum of 500.00 meets a bound of 500, while 499.99 fails
            // and the message shows 500.
            boolean allow = getDefaultMinSum() == null || checkedSum.compareTo(getDefaultMinSum()) >= 0;
            return allow
                ? null
                : format(getMessage(RestoServerErrors.OrderSumIsLessThanMinSum), getDefaultMinSum());
        } else {
            // Without a shared minimum, a missing item or an unset item minimum accepts any sum;
            // otherwise the item's minimum is the bound and appears in the message.
            boolean allow = item == null || item.getMinSum() == null || checkedSum.compareTo(item.getMinSum()) >= 0;
            return allow
                ? null
                : format(getMessage(RestoServerErrors.OrderSumIsLessThanMinSum), item.getMinSum());
        }
    }

    /**
     * Maps Calendar's Sunday-first DAY_OF_WEEK to a Monday-first index 0..6; any other value
     * throws RestoException.
     */
    private static int getWeekDay(int javaWeekDay) {
        switch ( javaWeekDay ) {
        case Calendar.MONDAY:    return 0;
        case Calendar.TUESDAY:   return 1;
        case Calendar.WEDNESDAY: return 2;
        case Calendar.THURSDAY:  return 3;
        case Calendar.FRIDAY:    return 4;
        case Calendar.SATURDAY:  return 5;
        case Calendar.SUNDAY:    return 6;
        }
        throw RestoException.format("Cannot find week day");
    }

    /**
     * Соответствие даты доставки правилу деньНедели + интервал времени
     * @param item - запись, описывающая зону доставки
     * @param checkedDate - дата доставки
     * @return null, либо сообщение о том, что дата не удовлетворяет требованиям
     */
    @Nullable
    public String fitToDate(@Nullable DeliveryRestrictionItem item, Date checkedDate) {
        // The weekday comes from the JVM default time zone, the same zone Joda DateTime uses in
        // checkFrom and checkTo.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(checkedDate);
        int dayOfWeek = getWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        // One bit per day, Monday is bit 0 and Sunday bit 6: Wednesday gives 4, and a weekMap of
        // 31 (Monday to Friday) gives 4 & 31 = 4, which passes, while Saturday gives 32 & 31 = 0,
        // which fails.
        int day = 1 << dayOfWeek;
        // A null item, like the shared-week flag, accepts any day.
        boolean fitOnWeekDay = isUseSameRestrictionsOnAllWeek()
            || item == null
            || (day & item.getWeekMap()) > 0;

        if ( !fitOnWeekDay ) {
            return getMessage(RestoServerErrors.DeliveryDateNotFitsWeekDay);
        }

        // Проверка того, укладывается ли время в ограничения глобальной зоны
        if ( isUseSameWorkTimeInterval() ) {
            // Both bounds must hold for the shared window; the message differs from the per-item
            // case below.
            boolean allow = checkFrom(getDefaultFrom(), getDefaultTo(), checkedDate) &&
                checkTo(getDefaultFrom(), getDefaultTo(), checkedDate);
            return allow ? null : getMessage(RestoServerErrors.DeliveryTimeNotFitsTimeInterval);
        } else { // Проверка того, укладывается ли время в ограничения конкретной зоны
            // && binds tighter than ||, so a null item accepts any time and short-circuits before
            // item.getFrom is called.
            boolean allow = item == null ||
                checkFrom(item.getFrom(), item.getTo(), checkedDate) &&
                    checkTo(item.getFrom(), item.getTo(), checkedDate);
            return allow ? null : getMessage(RestoServerErrors.DeliveryTimeNotFitsTerminalTimeInterval);
        }
    }

    /**
     * Сравнение часов и минут с нижней границей зоны
     * @param from - нижняя граница в обработанном виде
     * @param to - верхняя граница в обработанном виде
     * @param checkedDate - проверяемое время
     * @return true - в случае совпадения
     */
    private static boolean checkFrom(DayTime from, DayTime to, Date checkedDate) {
        // Joda getMinuteOfDay yields 0..1439; DayTime.getMinutes is compared on the same scale.
        DateTime dateTime = new DateTime(checkedDate);
        // A null start, or one at minute 0 (midnight), means there is no lower bound.
        if ( from == null || from.getMinutes() == 0 ) {
            return true;
        } else if ((to == null) || (to.getMinutes() > from.getMinutes())) {// интервал времени не пересекает полночь
            return dateTime.getMinuteOfDay() >= from.getMinutes();
        } else {
            // интервал времени пересекает полночь
            return dateTime.getMinuteOfDay() <= to.getMinutes() || (dateTime.getMinuteOfDay() >= from.getMinutes());
        }
    }

    /**
     * Сравнение часов и минут с верхней границей зоны
     * @param from - нижняя граница в обработанном виде
     * @param to  - верхняя граница в обработанном виде
     * @param checkedDate - проверяемое время
     * @return true - в случае совпадения
     */
    private static boolean checkTo(@Nullable DayTime from, @Nullable DayTime to, Date checkedDate) {
        DateTime dateTime = new DateTime(checkedDate);
        // A null end or one at minute 0 means there is no upper bound, so a window ending at
        // midnight is open above.
        if ( to == null || to.getMinutes() == 0 ) {
            return true;
        } else if (from == null || to.getMinutes() > from.getMinutes()){// интервал времени не пересекает полночь
            // Plain window: with to 1320, 22:00 (1320) passes and 22:01 (1321) fails.
            return to.getMinutes() == 0 || dateTime.getMinuteOfDay() <= to.getMinutes();
        } else {
            // интервал времени пересекает полночь;
            return (dateTime.getMinuteOfDay() >= from.getMinutes()) || dateTime.getMinuteOfDay() <= to.getMinutes();
        }

    }

    /**
     * Each zone appears at most once, even if several of its addresses match, and names keep the
     * order of deliveryZones.
     */
    public Collection<String> getZonesByAddress(Guid streetId, String index, String house) {
        return getDeliveryZones().stream()
            .filter(zone -> zone.getAddresses().stream().anyMatch(a -> a.includes(streetId, index, house)))
            .map(DeliveryZone::getName)
            .collect(Collectors.toList());
    }

    /**
     * True as soon as any restriction item names a zone; with no items the result is false.
     */
    public boolean hasZones() {
        for (DeliveryRestrictionItem item : getRestrictions()) {
            if (item.getZone() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three must hold: polygon mode selected, a non-blank map URL and at least one item with a
     * zone.
     */
    public boolean isMapPolygonsModeConfigured() {
        return getZonesMode() == DeliveryRestrictionsMode.MAP_POLYGONS &&
                !StringUtils.isBlank(getDeliveryRegionsMapUrl()) &&
                hasZones();
    }

    /**
     * Items are matched by zone name through zonesNames.contains and kept in the order of
     * restrictions; an empty name collection yields an empty list.
     */
    public List<DeliveryRestrictionItem> findItemsByZones(@NotNull Collection<String> zonesNames) {
        List<DeliveryRestrictionItem> result = Lists.newArrayList();
        for (DeliveryRestrictionItem item : getRestrictions()) {
            if (zonesNames.contains(item.getZone())) {
                result.add(item);
            }
        }
        return result;
    }

    public boolean isAddDeliveryServiceCost() {
        return addDeliveryServiceCost;
    }

    public void setAddDeliveryServiceCost(boolean addDeliveryServiceCost) {
        this.addDeliveryServiceCost = addDeliveryServiceCost;
    }

    @Nullable
    public Set<Guid> getOrderTypesToAddDeliveryServiceCost() {
        return orderTypesToAddDeliveryServiceCost;
    }

    public void setOrderTypesToAddDeliveryServiceCost(@Nullable Set<Guid> orderTypesToAddDeliveryServiceCost) {
        this.orderTypesToAddDeliveryServiceCost = orderTypesToAddDeliveryServiceCost;
    }

    public boolean isUseSameDeliveryServiceProduct() {
        return useSameDeliveryServiceProduct;
    }

    public void setUseSameDeliveryServiceProduct(boolean useSameDeliveryServiceProduct) {
        this.useSameDeliveryServiceProduct = useSameDeliveryServiceProduct;
    }

    @Nullable
    public Product getDefaultDeliveryServiceProduct() {
        return defaultDeliveryServiceProduct;
    }

    public void setDefaultDeliveryServiceProduct(@Nullable Product defaultDeliveryServiceProduct) {
        this.defaultDeliveryServiceProduct = defaultDeliveryServiceProduct;
    }

    @Nullable
    public Account getAccountDeliveryServiceProduct() {
        return accountDeliveryServiceProduct;
    }

    public void setAccountDeliveryServiceProduct(@Nullable Account accountDeliveryServiceProduct) {
        this.accountDeliveryServiceProduct = accountDeliveryServiceProduct;
    }

    public boolean isUseExternalAssignationService() {
        return useExternalAssignationService;
    }

    public void setUseExternalAssignationService(boolean useExternalAssignationService) {
        this.useExternalAssignationService = useExternalAssignationService;
    }

    @Nullable
    public String getExternalAssignationServiceUrl() {
        return externalAssignationServiceUrl;
    }

    public void setExternalAssignationServiceUrl(@Nullable String externalAssignationServiceUrl) {
        this.externalAssignationServiceUrl = externalAssignationServiceUrl;
    }

    public boolean isTrustLastCheck() {
        return trustLastCheck;
    }

    public void setTrustLastCheck(boolean trustLastCheck) {
        this.trustLastCheck = trustLastCheck;
    }

    public boolean isRequireExactAddressForGeocoding() {
        return requireExactAddressForGeocoding;
    }

    public void setRequireExactAddressForGeocoding(boolean requireExactAddressForGeocoding) {
        this.requireExactAddressForGeocoding = requireExactAddressForGeocoding;
    }

    public DeliveryRestrictionsMode getZonesMode() {
        return zonesMode;
    }

    public void setZonesMode(DeliveryRestrictionsMode zonesMode) {
        this.zonesMode = zonesMode;
    }

    /**
     * A new list on each call: empty when cost is off, at most the one default product in shared
     * mode, otherwise one entry per item that has a product, in item order.
     */
    public List<Product> deliveryCostProducts() {
        List<Product> result = Lists.newArrayList();
        if (!addDeliveryServiceCost) {
            return result;
        }
        if (useSameDeliveryServiceProduct) {
            if (defaultDeliveryServiceProduct != null) {
                result.add(defaultDeliveryServiceProduct);
            }
        } else {
            for (DeliveryRestrictionItem item : getRestrictions()) {
                if (item.getDeliveryServiceProduct() != null) {
                    result.add(item.getDeliveryServiceProduct());
                }
            }
        }
        return result;
    }
}
