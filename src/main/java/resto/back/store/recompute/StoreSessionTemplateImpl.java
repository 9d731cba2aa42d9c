/*
 * Holds immutable flags that are applied to the current StoreSession around an action. exec opens
 * a session through StoreSessionAccessor only when none is open, copies the flags into it, runs
 * the action, and ends and closes the session only if it opened it. Nested exec calls therefore
 * reuse the outer session and overwrite its flags for the rest of that session. Each setter
 * returns the same instance when the value is unchanged and a new instance otherwise, so a
 * template can be shared without one caller changing another's settings.
 */
package resto.back.store.recompute;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.permissions.Permission;

/**
 * Шаблон для дальнейшей настройки {@link StoreSession}
 */
public class StoreSessionTemplateImpl implements StoreSessionTemplate {

    private final boolean enableWarnings;
    private final boolean checkPermissions;
    private final boolean offerAutomaticInventoriesToCorrectNegativeBalances;
    private final boolean recalculateStoreCosts;

    /**
     * By default, warnings are off, permissions are not checked, the correction offer comes from
     * RestoProperties and store costs are recalculated.
     */
    public StoreSessionTemplateImpl() {
        this(
            false,
            false,
            RestoServiceLocator.get(RestoProperties.class).isOfferAutomaticInventoriesToCorrectNegativeBalances(),
            true
        );
    }

    private StoreSessionTemplateImpl(boolean enableWarnings, boolean checkPermissions, boolean offerAutomaticInventoriesToCorrectNegativeBalances, boolean recalculateStoreCosts) {
        this.enableWarnings = enableWarnings;
        this.checkPermissions = checkPermissions;
        this.offerAutomaticInventoriesToCorrectNegativeBalances = offerAutomaticInventoriesToCorrectNegativeBalances;
        this.recalculateStoreCosts = recalculateStoreCosts;
    }

    /**
     * The task runs inside the Runnable overload, so it inherits the session handling. The final
     * getResult does not block, because the task has already finished by then and only hands back
     * its value.
     */
    public <T> T exec(final Callable<T> action) {
        final FutureTask<T> task = new FutureTask<>(action);
        // The failure is thrown inside exec, so the session is not ended with the action's partial changes.
        exec(() -> {
            task.run();
            getResult(task);
        });
        return getResult(task);
    }

    /**
     * Both checked exceptions are converted by RestoException.rethrow. An ExecutionException
     * carries the action's own failure.
     */
    private static <T> T getResult(FutureTask<T> task) {
        try {
            return task.get();
        } catch (InterruptedException e) {
            throw RestoException.rethrow(e);
        } catch (ExecutionException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void exec(final Runnable action) {
        StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
        // Whether a session was already open decides who owns it. Only the call that found it
        // closed begins, ends and closes it.
        boolean wasOpened = storeSessionAccessor.isOpened();
        try {
            // сессию открывает и закрывает только внешний вызов
            if (!wasOpened) {
                storeSessionAccessor.beginUpdate();
            }
            // Переносим настройки шаблона в сессию
            storeSessionAccessor.get().setWarnOnNegativeBalances(enableWarnings && CafeSetup.getCafe().isWarnOnNegativeBalances());
            storeSessionAccessor.get().setOfferAutomaticInventoriesToCorrectNegativeBalances(offerAutomaticInventoriesToCorrectNegativeBalances);
            // Without permission checks, the allow flags keep whatever the session already holds.
            // That is true for a fresh session, or the value an outer exec set.
            if (checkPermissions) {
                // Проверяем, могут ли допустить отрицательные остатки
                storeSessionAccessor.get().setAllowIncomeOnNegativeBalance(TerminalSessionImpl.checkPermission(Permission.CAN_INCOME_ON_NEGATIVE_BALANCES));
                storeSessionAccessor.get().setAllowWriteoffToNegativeBalances(TerminalSessionImpl.checkPermission(Permission.CAN_WRITEOFF_TO_NEGATIVE_BALANCES));
            }
            storeSessionAccessor.get().setRecalculateStoreCosts(recalculateStoreCosts);

            // If the action throws, endUpdate is skipped, but the finally block still closes a
            // session this call opened.
            action.run();
            if (!wasOpened) {
                storeSessionAccessor.endUpdate();
            }
        } finally {
            if (!wasOpened) {
                storeSessionAccessor.close();
            }
        }
    }

    @Override
    public StoreSessionTemplate enablePermissions() {
        return setCheckPermissions(true);
    }

    public StoreSessionTemplate enableWarnings() {
        return setEnableWarnings(true);
    }

    public StoreSessionTemplate disableStoreCostsRecalculating() {
        return setRecalculateStoreCosts(false);
    }

    /**
     * Like the other setters, this returns this when nothing changes, and otherwise a copy
     * differing only in this flag.
     */
    public StoreSessionTemplate setCheckPermissions(boolean newCheckPermissions) {
        return checkPermissions == newCheckPermissions
                ? this
                : new StoreSessionTemplateImpl(enableWarnings, newCheckPermissions, offerAutomaticInventoriesToCorrectNegativeBalances, recalculateStoreCosts);
    }

    @Override
    public StoreSessionTemplate setEnableWarnings(boolean newEnableWarnings) {
        return enableWarnings == newEnableWarnings
                ? this
                : new StoreSessionTemplateImpl(newEnableWarnings, checkPermissions, offerAutomaticInventoriesToCorrectNegativeBalances, recalculateStoreCosts);
    }

    public StoreSessionTemplate setOfferAutomaticInventoriesToCorrectNegativeBalances(boolean newOfferAutomaticInventoriesToCorrectNegativeBalances) {
        return offerAutomaticInventoriesToCorrectNegativeBalances == newOfferAutomaticInventoriesToCorrectNegativeBalances
                ? this
                : new StoreSessionTemplateImpl(enableWarnings, checkPermissions, newOfferAutomaticInventoriesToCorrectNegativeBalances, recalculateStoreCosts);
    }

    public StoreSessionTemplate setRecalculateStoreCosts(boolean newRecalculateStoreCosts) {
        return recalculateStoreCosts == newRecalculateStoreCosts
                ? this
                : new StoreSessionTemplateImpl(enableWarnings, checkPermissions, offerAutomaticInventoriesToCorrectNegativeBalances, newRecalculateStoreCosts);
    }
}
