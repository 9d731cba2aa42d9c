/*
 * Persisted, root-cached entity holding the delivery logistics settings, identified by a fixed
 * Guid built from the name LogisticsSettings. Each scalar field has both a Java initializer and a
 * persistence default annotation, except usePredictedTime, which has only an initializer. Most
 * fields are marked @Updatable. Two collections hold the per-terminal items and the users kept out
 * of distribution. Their getters return the live lists, so callers change the settings by mutating
 * those lists.
 */
package resto.front.deliveryLogistics;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * Настройки логистики
 */
@RootCachedEntity (loader = PersistedEntityLoader.class)
public class LogisticsSettings extends PersistedEntity {

    // Every instance passes this same id to the superclass, so all LogisticsSettings objects share
    // one identity.
    private static final Guid LOGISTICS_SETTINGS = Guid.named("LogisticsSettings");

    /**
     * Включена ли логистика
     */
    @DefaultBool (false)
    @Updatable
    private boolean isEnabled = false;

    /**
     * Максимальный возможный вес заказов на одного курьера
     */
    @DefaultNumber (2)
    @Updatable
    private int maxCourierWeight = 2;

    /**
     * Среднее время разгрузки курьера на адресе в минутах
     */
    @DefaultNumber (10)
    @Updatable
    private int orderUnloadingTimeInMinute = 10;

    /**
     * Время (в минутах) при расчете планируемого времени приезда, в которое заказ может опоздать
     */
    @DefaultNumber (10)
    @Updatable
    private int maximumTimeDelayInMinute = 10;

    /**
     * Стратегия распределения в случае перегруза всех курьеров
     */
    @DefaultNull
    @Updatable
    private Strategy exceedingStrategy = Strategy.OVERBOOKING;

    /**
     * Печатать ли лист завоза курьеру при автоматическом распределении
     */
    @DefaultBool (true)
    @Updatable
    private boolean printCourierRouteList = true;

    /**
     * Запретить автоматическое распределение если нет свободных курьеров
     */
    @DefaultBool (false)
    @Updatable
    private boolean forbidAutoServicePrintIfNoFreeCouriers = false;

    // Final list created with the entity. There is no setter, so items are added or removed
    // through the reference returned by the getter.
    @NotNull
    @Updatable
    private final Collection<LogisticsSettingsItem> logisticsSettingsItems = Lists.newArrayList();

    // Edited in place through its getter, like the items list.
    @NotNull
    @Updatable
    private final Collection<User> usersExcludedFromDistribution = Lists.newArrayList();

    // Defaults to true. Unlike the fields above, it carries neither @Updatable nor a default
    // annotation.
    private boolean usePredictedTime = true;

    public LogisticsSettings() {
        super(LOGISTICS_SETTINGS);
    }

    public int getMaxCourierWeight() {
        return maxCourierWeight;
    }

    public void setMaxCourierWeight(int maxCourierWeight) {
        this.maxCourierWeight = maxCourierWeight;
    }

    public int getOrderUnloadingTimeInMinute() {
        return orderUnloadingTimeInMinute;
    }

    public void setOrderUnloadingTimeInMinute(int orderUnloadingTimeInMinute) {
        this.orderUnloadingTimeInMinute = orderUnloadingTimeInMinute;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getMaximumTimeDelayInMinute() {
        return maximumTimeDelayInMinute;
    }

    public void setMaximumTimeDelayInMinute(int maximumTimeDelayInMinute) {
        this.maximumTimeDelayInMinute = maximumTimeDelayInMinute;
    }

    public Strategy getExceedingStrategy() {
        return exceedingStrategy;
    }

    // Has no null check, so a null strategy can be stored here.
    public void setExceedingStrategy(Strategy exceedingStrategy) {
        this.exceedingStrategy = exceedingStrategy;
    }

    public boolean isPrintCourierRouteList() {
        return printCourierRouteList;
    }

    public void setPrintCourierRouteList(boolean printCourierRouteList) {
        this.printCourierRouteList = printCourierRouteList;
    }

    public boolean isForbidAutoServicePrintIfNoFreeCouriers() {
        return forbidAutoServicePrintIfNoFreeCouriers;
    }

    public void setForbidAutoServicePrintIfNoFreeCouriers(boolean forbidAutoServicePrintIfNoFreeCouriers) {
        this.forbidAutoServicePrintIfNoFreeCouriers = forbidAutoServicePrintIfNoFreeCouriers;
    }

    @NotNull
    public Collection<LogisticsSettingsItem> getLogisticsSettingsItems() {
        // Returns the field itself, not a copy. The IllegalStateException fires only if the field
        // is found null.
        final Collection<LogisticsSettingsItem> logisticsSettingsItems = this.logisticsSettingsItems;
        if (logisticsSettingsItems == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/deliveryLogistics/LogisticsSettings", "getLogisticsSettingsItems"));
        }
        return logisticsSettingsItems;
    }

    public boolean isUsePredictedTime() {
        return usePredictedTime;
    }

    public void setUsePredictedTime(boolean usePredictedTime) {
        this.usePredictedTime = usePredictedTime;
    }

    @NotNull
    public Collection<User> getUsersExcludedFromDistribution() {
        // Follows the same live-reference rule as getLogisticsSettingsItems: adding or removing a
        // User here changes the settings directly.
        final Collection<User> usersExcludedFromDistribution = this.usersExcludedFromDistribution;
        if (usersExcludedFromDistribution == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/deliveryLogistics/LogisticsSettings", "getUsersExcludedFromDistribution"));
        }
        return usersExcludedFromDistribution;
    }
}
