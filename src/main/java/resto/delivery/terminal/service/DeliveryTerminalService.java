/*
 * Provides remote operations on delivery terminals: listing them by revision, registering,
 * deleting or saving one, and reading exchange states. Each write first requires the CALL_CENTER
 * or DELIVERY license. When CALL_CENTER is absent, a write that would make a terminal registered
 * or undeleted is refused if the DAO reports any active terminal. Each write then applies the
 * change, records a settings-changed user event in the current Hibernate session, and persists the
 * terminal through the DAO.
 */
package resto.delivery.terminal.service;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.event.UserEventBuilder;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "deliveryTerminal")
@RefuseWhileStarting
public class DeliveryTerminalService {

    @NotTransacted
    @NotLicensed
    public static boolean isCallCenter() {
        return LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue());
    }

    @NotTransacted
    @NotLicensed
    public static boolean isDelivery() {
        return LicenseService.isModulePresent(ModuleId.DELIVERY.getValue());
    }

    /**
     * Throws only when neither module is present, so a DELIVERY-only license passes.
     */
    private static void checkIsCallCenterOrDeliveryModuleLicensed() {
        if (!isCallCenter() && !isDelivery())
            throw RestoException.format("Module CALL_CENTER or DELIVERY are not licensed.");
    }

    /**
     * Stricter than the check above, because DELIVERY alone does not satisfy it.
     */
    private static void checkIsCallCenterModuleLicensed() {
       if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue()))
           throw RestoException.format("Module CALL_CENTER not licensed.");
    }

    @ApiVisibleMethod
    @Op(dontSendEntityUpdates=true, waitFlush=false)
    @UsesDB(requiresSync=false)
    public static @NotNull Collection<DeliveryTerminal> getAllDeliveryTerminals(@Arg("revision") int sinceRevisionExcluding) {
        DeliveryTerminalDao dao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        return dao.getAllDeliveryTerminals(sinceRevisionExcluding);
    }

    @Op(dontSendEntityUpdates=true, waitFlush=false)
    @UsesDB(requiresSync=false, write=true)
    public static void setDeliveryTerminalRegistered(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId,
                                                     @Arg("registered") boolean registered) {
        checkIsCallCenterOrDeliveryModuleLicensed();
        DeliveryTerminalDao dao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        // The single-terminal rule applies only when registering without CALL_CENTER, so
        // unregistering never runs the check. For example, registered=true with only DELIVERY
        // licensed throws if any active terminal exists.
        if (registered && !isCallCenter()) checkThereIsNoActiveTerminals(dao);
        DeliveryTerminal terminal = dao.getDeliveryTerminalById(deliveryTerminalId);
        terminal.setRegistered(registered);
        // The event is built after the flag is set, so it reports the new registered state.
        fireDeliveryTerminalSettingsChangedEvent(terminal);
        dao.saveOrUpdate(terminal);
    }

    private static void checkThereIsNoActiveTerminals(DeliveryTerminalDao dao) {
        Collection<DeliveryTerminal> activeTerminals = dao.getActiveDeliveryTerminals();
        if (!activeTerminals.isEmpty()) {
            throw RestoException.format("cannot register more than one delivery terminal");
        }
    }

    @Op(dontSendEntityUpdates=true, waitFlush=false)
    @UsesDB(requiresSync=false, write=true)
    public static void setDeliveryTerminalDeleted(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId,
                                               @Arg("deleted") boolean deleted) {
        checkIsCallCenterOrDeliveryModuleLicensed();
        DeliveryTerminalDao dao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        // Here undeleting (deleted=false) is the case that could add an active terminal, so only
        // that direction is checked.
        if (!deleted && !isCallCenter()) checkThereIsNoActiveTerminals(dao);
        DeliveryTerminal terminal = dao.getDeliveryTerminalById(deliveryTerminalId);
        terminal.setDeleted(deleted);
        // Deleting also unregisters the terminal. Undeleting leaves the registered flag as it was.
        if (deleted) terminal.setRegistered(false);
        fireDeliveryTerminalSettingsChangedEvent(terminal);
        dao.saveOrUpdate(terminal);
    }

    /**
     * Requires the license, then delegates filtering by revision to the DAO.
     */
    public static @NotNull Collection<DeliveryTerminalExchangeState> getDeliveryTerminalExchangeStates(int sinceRevisionExcluding) {
        checkIsCallCenterOrDeliveryModuleLicensed();
        DeliveryTerminalDao dao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        return dao.getDeliveryTerminalExchangeStates(sinceRevisionExcluding);
    }

    @Op(waitFlush=false)
    @UsesDB(requiresSync=false, write=true)
    public static void saveDeliveryTerminal(@Arg("terminal") @NotNull ByValue<DeliveryTerminal> terminalByValue) {
        checkIsCallCenterOrDeliveryModuleLicensed();
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        DeliveryTerminal terminal = terminalByValue.value();
        // Compares the incoming value with the stored copy, so the check runs only on an
        // unregistered-to-registered change. For example, with stored registered=false, incoming
        // true and no CALL_CENTER, it checks; with stored true, it skips.
        if (terminal.isRegistered() && !isCallCenter() && !deliveryTerminalDao.getDeliveryTerminalById(terminal.getId()).isRegistered()) {
            checkThereIsNoActiveTerminals(deliveryTerminalDao);
        }
        fireDeliveryTerminalSettingsChangedEvent(terminal);
        // Persists the caller-supplied value with merge, whereas the other writers call
        // saveOrUpdate on the instance loaded from the DAO.
        deliveryTerminalDao.merge(terminal);
    }

    private static void fireDeliveryTerminalSettingsChangedEvent(DeliveryTerminal terminal) {
        // The attributes capture the terminal as it is at call time, so callers fire this only
        // after applying their changes.
        UserEventBuilder builder = new UserEventBuilder("deliveryTerminalSettingsChanged");
        builder.setAttribute("deliveryTerminalName",     terminal.getFullName());
        builder.setAttribute("deliveryTerminalIsDeleted",  terminal.isDeleted());
        builder.setAttribute("deliveryTerminalIsRegistered", terminal.isRegistered());
        HibernateSession.get().save(builder.getEvent());
    }

}
