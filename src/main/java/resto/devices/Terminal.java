/*
 * Holds a device record for a terminal, keyed by a launcher id. Lookups scan every cached terminal
 * for a matching launcher id, including deleted ones; a deleted match is restored, and a missing
 * one can be created as an anonymous terminal. The owning group is resolved in order: groups
 * naming it as main terminal, then groups of points of sale whose cash register shares its agent,
 * then groups of sections containing it, each picking the lowest id. Setters wrap changes in
 * updating()/update(), and update() also tells the shared listener set the terminal id.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.CafeSetup;
import resto.front.customer_display.CustomerDisplayProcessor;
import resto.front.customer_display.CustomerDisplayProcessorFactory;
import resto.front.scale.ScaleDevice;
import resto.pbx.PbxAuthorizationSettings;
import resto.utils.Listeners;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"boundCameras", "group"})
public class Terminal extends AgentDevice<AgentDriver> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Сначала неанонимные, затем по имени, имени компьютера, launcherId и id
    public static final Comparator<Terminal> ORDERING_BY_TYPE_NAME_ID = new Comparator<Terminal>() {
        @Override
        public int compare(Terminal o1, Terminal o2) {
            int r = Boolean.compare(o1.isAnonymous(), o2.isAnonymous());
            if (r != 0) {
                return r;
            }
            // Uses only the custom part of the localized name, so terminals without a custom name
            // sort before named ones.
            r = Ordering.natural().nullsFirst()
                    .compare(o1.getNameLocalized().getCustomValue(), o2.getNameLocalized().getCustomValue());
            if (r != 0) {
                return r;
            }
            r = Ordering.natural().nullsFirst().compare(o1.getComputerName(), o2.getComputerName());
            if (r != 0) {
                return r;
            }
            r = Ordering.natural().nullsFirst().compare(o1.getLauncherId(), o2.getLauncherId());
            if (r != 0) {
                return r;
            }
            r = Ordering.natural().nullsFirst().compare(o1.getId(), o2.getId());
            return r;
        }
    };

    @OldName("deviceUUID")
    protected String launcherId;


    private boolean allowAccess;
    private boolean anonymous;
    private String computerName;

    @DefaultBool(false)
    private boolean mobile;

    @Updatable
    private Camera showsCamera = null;

    // The set is built with this terminal as its owner.
    private RestaurantSectionSet restaurantSections = new RestaurantSectionSet(this);

    // Static, so one listener set serves all terminals; update() fires it with the changed
    // terminal's id.
    private static Listeners<TerminalSettingsListener> terminalSettingsListeners = Listeners.create(TerminalSettingsListener.class);

    private CashRegister cashRegister;
    private PrinterDevice billPrinter;

    @DefaultBool(false)
    @Updatable
    private boolean pbxEnabled = false;

    @Updatable
    @DefaultNull
    @Nullable
    private PbxAuthorizationSettings pbxAuthorizationSettings;

    @Updatable
    @DefaultNull
    @Nullable
    private String tapiLines;

    public static Listeners<TerminalSettingsListener> getTerminalSettingsListeners()
    {
        return terminalSettingsListeners;
    }

    @Nullable
    public static Terminal getByLauncherIdAndRestoreIfDeleted(@Nullable String launcherId) {
        Terminal result = getByLauncherIdNullable(launcherId);
        if (result != null && result.isDeleted()) {
            restoreTerminal(result);
        }
        return result;
    }

    @Nullable
    public static  Terminal getByLauncherIdNullable(@Nullable final String launcherId)
    {
        if (launcherId == null) {
            return null;
        }
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        Collection<Terminal> terminals = entityManager.getAllCopy(Terminal.class);

        for (Terminal t : terminals) {
            if (launcherId.equals(t.getLauncherId())) {
                return t;
            }
        }
        return null;
    }

    private static void restoreTerminal(Terminal terminal) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> terminal.setDeleted(false));
    }

    @Transactional
    public static Terminal createAnonymous(@Nullable String launcherId, String friendlyName, String computerName)
    {
        Terminal terminal = getByLauncherIdAndRestoreIfDeleted(launcherId);

        if (terminal != null)
        {
            return terminal;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Creating anonymous terminal: " + launcherId);
        }

        return new Terminal(Guid.next(), launcherId, friendlyName, true, true, computerName);
    }

    public PrinterDevice getBillPrinter() {
        return billPrinter;
    }

    @Nullable
    public CashRegister getCashRegister() {
        if (getActualGroup() != null) {
            return getActualGroup().getCashRegister();
        }
        return null;
    }

    public ScaleDevice getScaleDevice() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Matches by reference against non-deleted scales and returns null if none points to this
        // terminal.
        for (ScaleDevice device : em.getAllNotDeletedCopy(ScaleDevice.class))
        {
            if (device.getTerminal() == this) {
                return device;
            }
        }

        return null;
    }

    public String getComputerName() {
        return computerName;
    }

    @Nullable
    public Group getActualGroup() {
        Group group = getGroupByMainTerminal();
        if(group != null)
            return group;
        group = getGroupByPointOfSale();
        if(group != null)
            return group;

        return getGroupByRestaurantSection();
    }

    @Nullable
    private Group getGroupByMainTerminal() {
        // When several groups name this terminal as main, the one with the smallest id is chosen.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)
                .stream()
                .filter(g -> this.equals(g.getMainTerminal()))
                .min(Comparator.comparing(Entity::getId)).orElse(null);
    }

    @Nullable
    private Group getGroupByPointOfSale() {
        Guid agentId = getAgentId();

        // A null or EMPTY agent id means no point-of-sale link, so this step yields null.
        if (agentId != null && !agentId.equals(Guid.EMPTY)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            // Collects all non-deleted cash registers bound to the same agent as this terminal.
            Set<CashRegister> cashRegisters = em.getAllNotDeletedCopy(CashRegister.class)
                    .stream()
                    .filter(cashRegister -> agentId.equals(cashRegister.getAgentId()))
                    .collect(Collectors.toSet());

            // No register on this agent means no point of sale can match, so the scan is skipped.
            if (cashRegisters.isEmpty())
                return null;

            // Points of sale without a group are dropped before the lowest group id is chosen.
            return em.getAllNotDeletedCopy(PointOfSale.class)
                    .stream()
                    .filter(pointOfSale -> cashRegisters.contains(pointOfSale.getCashRegister()))
                    .map(PointOfSale::getGroup)
                    .filter(Objects::nonNull)
                    .min(Comparator.comparing(Entity::getId)).orElse(null);
        }
        return null;
    }

    @Nullable
    private Group getGroupByRestaurantSection() {
        // Only non-deleted sections that contain this terminal and have a group count; the lowest
        // group id wins.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(RestaurantSection.class)
                .stream()
                .filter(restaurantSection -> restaurantSection.hasTerminal(this))
                .map(RestaurantSection::getGroup)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Entity::getId)).orElse(null);
    }

    public String getLauncherId() {
        return launcherId;
    }

    public RestaurantSectionSet getRestaurantSections() {
        return restaurantSections;
    }

    public void addRestaurantSection(RestaurantSection section) {
        this.restaurantSections.add(section);
    }

    public void removeRestaurantSection(RestaurantSection section) {
        this.restaurantSections.remove(section);
    }

    public void clearRestaurantSections() {
        // The bracket makes clearing persist and notify listeners.
        updating();
        restaurantSections.clear();
        update();
    }

    public boolean containsRestaurantSection(RestaurantSection section) {
        return restaurantSections.contains(section);
    }

    public Camera getShowsCamera() {
        return showsCamera;
    }

    public boolean isAllowedAccess() {
        return allowAccess;
    }

    public boolean isAnonymous()
    {
        return anonymous;
    }

    public CustomerDisplayProcessor getDisplayProcessor() {
        return CustomerDisplayProcessorFactory.getInstance(this, isFastFood());
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setAllowAccess(boolean allowAccess) {
        // This setter and setAnonymous only open an update when the value changes, so same-value
        // calls send no notification; the other setters always notify.
        if (this.allowAccess != allowAccess) {
            updating();
            this.allowAccess = allowAccess;
            update();
        }
    }

    public void setAnonymous(boolean anonymous)
    {
        if (this.anonymous != anonymous) {
            updating();
            this.anonymous = anonymous;
            update();
        }
    }

    public void setBillPrinter( PrinterDevice billPrinter) {
        updating();
        this.billPrinter = billPrinter;
        update();
    }

    public void setCashRegister(CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    public void setMobile(boolean mobile) {
        updating();
        this.mobile = mobile;
        update();
    }

    @Override
    public void update()
    {
        // Listeners are told only after the base update has run.
        super.update();
        getTerminalSettingsListeners().getMulticaster().onChangeSettings(getId());
    }

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Terminal() {
    }

    public Terminal(String friendlyName) {
        // The agent is null, the id is fresh and the driver is a new TerminalDriver.
        super(null, Guid.next(), new TerminalDriver(), friendlyName);
    }

    public Terminal(@Arg("id") Guid id, @Arg("device") @Nullable String launcherId,
                    @Arg(value = "friendlyName", req = false) String friendlyName,
                    @Arg("allowAccess") boolean allowAccess,
                    @Arg("anonymous") boolean anonymous,
                    @Arg(value = "computer", req = false) String computerName)
    {
        // The id argument is not used; a fresh id comes from the delegated constructor. save()
        // persists at once, and the callers shown run it inside a transaction.
        this(friendlyName);
        this.launcherId = launcherId;
        this.allowAccess = allowAccess;
        this.anonymous = anonymous;
        this.computerName = computerName;
        save();
    }

    @NotNull
    public String getDescription() {
        // Example: name "Bar" and computer name "POS1" give Bar "POS1"; a null or empty computer
        // name gives just "Bar".
        return StringUtils.isEmpty(computerName) ? getName() : String.format("%s \"%s\"", getName(), computerName);
    }

    @Override
    public String getDeviceName() {
        return "TerminalDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        for (RestaurantSection rs : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            rs.removeTerminal(this);
        }
        CafeSetup cafe = CafeSetup.getCafe();
        cafe.updating();


        cafe.getTerminalsSettings().removeBindingsForTerminal(this);

        cafe.update();
        markDeleted();
    }

    // Known launcher ids return the terminal, restored if deleted; unknown ones create an
    // anonymous terminal in a transaction, using terminalName as both friendly and computer name,
    // or throw when anonymous access is off.
    public static Terminal getTerminal(@Nullable String terminalId, String terminalName, boolean allowAnonymous) {
        Terminal terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal != null) {
            return terminal;
        }
        if (allowAnonymous) {
            LOG.debug("creating anonymous terminal");
            return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> Terminal.createAnonymous(terminalId, terminalName, terminalName));
        }
        throw RestoException.format("Anonymous access is not allowed from %s", terminalName);
    }

    public boolean isFastFood() {
        // No group resolved means not fast food.
        Group group = this.getActualGroup();
        return group != null && group.isFastFoodMode();
    }

}
