package resto.front.card_processing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObjectEventListener;
import resto.db.Updatable;
import resto.devices.Terminal;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

@DataClass
public class CardProcessingMapping<TDriver extends CardProcessingDriver, TSettings> extends LocalizableNamePersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    @Updatable
    protected Map<PointOfSale, CardProcessingDevice> pointToDevice = new ConcurrentHashMap<>();

    @NotNull
    @Updatable
    protected Map<PointOfSale, TSettings> pointToSettings = new ConcurrentHashMap<>();

    static {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.addEntityLoadListener(() -> entityManager.addListener(PointOfSale.class, new PointOfSaleListener()));
    }

    protected CardProcessingMapping() {
    }

    public CardProcessingMapping(Guid id, String name) {
        super(id, name);
    }

    /**
     * Chooses the point of sale that represents the group: first one whose cash register shares
     * the main terminal's agent, otherwise the first non-null point; returns null if the group has
     * none.
     */
    @Nullable
    private static PointOfSale getPointOfSale(Group group) {
        // пытаемся найти ТТ, на котором главный терминал
        Terminal mainTerminal = group.getMainTerminal();
        if (mainTerminal != null) {
            List<PointOfSale> mainTerminalPointsOfSale = group.getPointsOfSale().stream()
                    .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() == mainTerminal.getAgentId())
                    .collect(Collectors.toList());
            if (!mainTerminalPointsOfSale.isEmpty()) {
                return mainTerminalPointsOfSale.get(0);
            }
        }

        // если не повезло отдаем любой имеющийся
        PointOfSale firstPoint = null;
        for (final PointOfSale point : group.getPointsOfSale()) {
            if (point != null) {
                firstPoint = point;
                break;
            }
        }
        return firstPoint;
    }

    /**
     * Задает драйвер данного маппинга для заданной группы.
     */
    public void putDriver(Group group, TDriver driver) {
        updating();
        // The key can be null if the group has no point of sale; ConcurrentHashMap rejects null
        // keys and would throw a NullPointerException here.
        pointToDevice.put(getPointOfSale(group), driver.getDevice());
        update();
    }

    /**
     * Добавляет настройки данного маппинга для заданной группы.
     */
    public void putSettings(Group group, TSettings settings) {
        updating();
        pointToSettings.put(getPointOfSale(group), settings);
        update();
    }

    /**
     * Возвращает драйвер для заданной группы. Если экземпляр не найден то возвращается null.
     * @param group заданная группа
     */
    public TDriver tryGetDriver(Group group) {
        // Drivers and settings are stored per point of sale, so every group lookup passes through
        // getPointOfSale.
        CardProcessingDevice device = pointToDevice.get(getPointOfSale(group));
        // This cast is unchecked; the stored device's driver is assumed to be of type TDriver.
        return (device != null) ? (TDriver) device.getDriver() : null;
    }


    /**
     * Возвращает драйвер для заданной группы.
     * @throw DisplayableException если не сконфигурирован мапинг для заданной группы
     * @param group заданная группа
     */
    public TDriver getDriver(Group group) {
        @Nullable
        TDriver driver = tryGetDriver(group);
        if (driver == null)
            throw DisplayableException.error(RestoServerErrors.NoSetUpProcessing, getName(), group.getName());
        return driver;
    }

    /**
     * Возвращает настройки для заданной торговой точки. Если экземпляр не найден то возвращается null.
     * @param point заданная торговая точка
     */
    public TSettings tryGetSettings(PointOfSale point) {
        return pointToSettings.get(point);
    }

    /**
     * Возвращает настройки для заданной группы. Если экземпляр не найден то возвращается null
     * @param group заданная группа
     */
    public TSettings tryGetSettings(Group group) {
        return tryGetSettings(getPointOfSale(group));
    }

    /**
     * Возвращает настройки для заданной торговой точки.
     * @throw DisplayableException если не сконфигурирован мапинг для заданной торговой точки
     * @param point заданная торговая точка
     */
    public TSettings getSettings(PointOfSale point) {
        @Nullable
        TSettings settings = tryGetSettings(point);
        if (settings == null) {
            throw DisplayableException.error(RestoServerErrors.DoNotSetUpDeviceForProcessingPointOfSale, getName(), point.getName());
        }
        return settings;
    }

    /**
     * Возвращает настройки для заданной группы.
     * @throw DisplayableException если не сконфигурирован мапинг для заданной группы
     * @param group заданная группа
     */
    public TSettings getSettings(Group group) {
        return getSettings(getPointOfSale(group));
    }

    /**
     * Возвращает настройки для заданнного устройства.
     * @throw RestoException если не можем найти для заданного устройства настройки
     * @param device устройство, для которого необходимо найти настройки
     */
    public TSettings getSettingsByDevice(CardProcessingDevice device) {
        for (Map.Entry<PointOfSale, CardProcessingDevice> entry : pointToDevice.entrySet()) {
            // Only the first point mapped to this device is used to look up settings.
            if (entry.getValue().equals(device)) {
                return getSettings(entry.getKey());
            }
        }
        throw new RestoException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NotConfiguredDeviceProcessing), getName()));
    }

    /**
     * Очищает маппинг от драйвера.
     * @param driver драйвер, маппинг для которого следует убрать
     */
    public void detachDriver(TDriver driver) {
        for(Map.Entry<PointOfSale, CardProcessingDevice> entry : pointToDevice.entrySet()) {
            // Drivers are compared by identity, and only the first matching entry is removed.
            if (entry.getValue().getDriver() == driver){
                updating();
                pointToDevice.remove(entry.getKey());
                update();
                break;
            }
        }
    }

    /**
     * Возвращает терминал, на котором выполняется операция с платежной системой.
     * Делает терминал, если он не создан.
     *
     * @return Терминал.
     */
    protected Terminal getTerminal(Group group) {
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            Terminal terminal = terminalSession.getTerminal();
            // The session terminal is used only when it belongs to the requested group.
            if (terminal.getActualGroup() == group)
                return terminal;
        }
        // When no session terminal fits, a terminal named after the mapping plus "Mapping" is
        // reused across calls.
        String terminalName = getName() + "Mapping";
        for (RestaurantSection section : group.getRestaurantSections()) {
            for (Terminal terminal : section.getTerminals()) {
                if (terminal.getName().equals(terminalName))
                    return terminal;
            }
        }
        LOG.warn.format("No terminal session set: create anonymous terminal '%s' in group '%s'",
                terminalName, group.getName());
        Terminal terminal = Terminal.getTerminal(null, terminalName, true);
        // The new terminal joins the group's first section; a group with no sections throws a
        // NoSuchElementException.
        terminal.addRestaurantSection(group.getRestaurantSections().iterator().next());
        return terminal;
    }

    private void detachPointOfSale(PointOfSale point) {
        // updating() and update() run only when something would actually be removed.
        if (pointToSettings.containsKey(point) || pointToDevice.containsKey(point)) {
            updating();
            pointToSettings.remove(point);
            pointToDevice.remove(point);
            update();
        }
    }

    private static class PointOfSaleListener implements ObjectEventListener<PointOfSale> {
        @Override
        public void onCreated(PointOfSale entity) {
        }

        @Override
        public void onUpdating(PointOfSale entity) {
        }

        @Override
        public void onUpdated(PointOfSale entity) {
            // A soft delete arrives as an update and is treated the same way as a hard delete.
            if (entity.isDeleted()) {
                onDeleted(entity);
            }
        }

        @Override
        public void onDeleted(PointOfSale entity) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            for (CardProcessingMapping mapping : entityManager.getAll(CardProcessingMapping.class)) {
                // Mappings already marked deleted are left unchanged.
                if (!mapping.isDeleted()) {
                    mapping.detachPointOfSale(entity);
                }
            }
        }
    }

}
