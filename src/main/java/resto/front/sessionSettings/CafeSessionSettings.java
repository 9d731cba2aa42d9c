/*
 * Holds one value for each session opening and closing option, and exposes every field through a
 * plain getter and setter pair. Nine fields hold enums from this package, one holds a
 * PayInOutType, and four are boolean flags; the ten non-boolean fields are marked @Updatable,
 * while the flags carry @DefaultBool(false). Every field gets its default from an initializer, so
 * a newly constructed instance already holds all defaults. No method validates input or links one
 * field to another, so each setter stores exactly what it receives and each getter returns it.
 */
package resto.front.sessionSettings;

import resto.back.accounting.PayInOutType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.OldName;
import resto.db.Updatable;

/**
 * The first six fields have no private modifier, so code in this package can read or assign them
 * directly without going through the accessors.
 */
@DataClassEntityField
@OldName("CafeSessionCloseSettings")
public class CafeSessionSettings {

    @Updatable
    CafeSessionCloseOpenOrdersSetup openOrdersSetup = CafeSessionCloseOpenOrdersSetup.MANAGER;

    /**
     * Starts at CLOSE_ALL, whereas openOrdersSetup starts at MANAGER, so the two close actions
     * begin with different policies.
     */
    @Updatable
    CafeSessionClosePersonalSessionsVerificationSetup personalSessionsVerificationSetup = CafeSessionClosePersonalSessionsVerificationSetup.CLOSE_ALL;

    @Updatable
    CafeSessionCloseRecalculationSetup recalculationSetup = CafeSessionCloseRecalculationSetup.REQUIRED;

    @Updatable
    CafeSessionCloseEncashmentSetup encashmentSetup = CafeSessionCloseEncashmentSetup.COMPLETE;

    @Updatable
    CafeSessionCloseShutdownSetup shutdownSetup = CafeSessionCloseShutdownSetup.NEVER_SHUTDOWN;

    @Updatable
    CafeSessionClosePromisedDeliveryTimeSetup promisedDeliveryTimeSetup = CafeSessionClosePromisedDeliveryTimeSetup.DONT_CHECK;

    @DefaultBool(false)
    private boolean disableCloseCafeSessionWithPrepaidFiscalDeliveries = false;

    @DefaultBool(false)
    private boolean disableCloseCafeSessionWithDebt = false;

    @DefaultBool(false)
    private boolean confirmXReportPermission = false;

    @DefaultBool(false)
    private boolean confirmEmployeeAttendancesOnSessionOpening = false;

    /**
     * Starts at WITHOUT_WRITEOFF_ONLY, the middle of the three options, instead of NOT_ALLOWED or
     * ALL.
     */
    @Updatable
    private CafeSessionCanDeleteOrdersOutOfSessionSetup canDeleteOrdersOutOfSession = CafeSessionCanDeleteOrdersOutOfSessionSetup.WITHOUT_WRITEOFF_ONLY;

    @Updatable
    private CafeSessionOpenOnAuthSetup openOnAuth = CafeSessionOpenOnAuthSetup.NONE;

    @Updatable
    private CafeSessionOpenPayInSetup payInOnSessionOpen = CafeSessionOpenPayInSetup.NONE;

    /**
     * Starts null and is independent of payInOnSessionOpen: nothing here prevents a type from
     * being set while pay-in is NONE, or left null under OFFER or REQUIRE, so code that reads it
     * must handle null.
     */
    @Updatable
    private PayInOutType payInOnSessionOpenType = null;

    public CafeSessionCloseOpenOrdersSetup getOpenOrdersSetup() {
        return openOrdersSetup;
    }

    /**
     * Stores the argument unchecked, so passing null makes getOpenOrdersSetup return null instead
     * of MANAGER; every object-typed setter in this class behaves the same way.
     */
    public void setOpenOrdersSetup(CafeSessionCloseOpenOrdersSetup openOrdersSetup) {
        this.openOrdersSetup = openOrdersSetup;
    }

    public CafeSessionClosePersonalSessionsVerificationSetup getPersonalSessionsVerificationSetup() {
        return personalSessionsVerificationSetup;
    }

    public void setPersonalSessionsVerificationSetup(CafeSessionClosePersonalSessionsVerificationSetup personalSessionsVerificationSetup) {
        this.personalSessionsVerificationSetup = personalSessionsVerificationSetup;
    }

    public CafeSessionCloseRecalculationSetup getRecalculationSetup() {
        return recalculationSetup;
    }

    public void setRecalculationSetup(CafeSessionCloseRecalculationSetup recalculationSetup) {
        this.recalculationSetup = recalculationSetup;
    }

    public CafeSessionCloseEncashmentSetup getEncashmentSetup() {
        return encashmentSetup;
    }

    public void setEncashmentSetup(CafeSessionCloseEncashmentSetup encashmentSetup) {
        this.encashmentSetup = encashmentSetup;
    }

    public CafeSessionCloseShutdownSetup getShutdownSetup() {
        return shutdownSetup;
    }

    public void setShutdownSetup(CafeSessionCloseShutdownSetup shutdownSetup) {
        this.shutdownSetup = shutdownSetup;
    }

    public CafeSessionClosePromisedDeliveryTimeSetup getPromisedDeliveryTimeSetup() {
        return promisedDeliveryTimeSetup;
    }

    public void setPromisedDeliveryTimeSetup(CafeSessionClosePromisedDeliveryTimeSetup promisedDeliveryTimeSetup) {
        this.promisedDeliveryTimeSetup = promisedDeliveryTimeSetup;
    }

    /**
     * This getter and the next two boolean getters use the get prefix, while
     * confirmXReportPermission alone is read through isConfirmXReportPermission.
     */
    public boolean getDisableCloseCafeSessionWithPrepaidFiscalDeliveries() {
        return disableCloseCafeSessionWithPrepaidFiscalDeliveries;
    }

    public void setDisableCloseCafeSessionWithPrepaidFiscalDeliveries(boolean disableCloseCafeSessionWithPrepaidFiscalDeliveries) {
        this.disableCloseCafeSessionWithPrepaidFiscalDeliveries = disableCloseCafeSessionWithPrepaidFiscalDeliveries;
    }

    public boolean getDisableCloseCafeSessionWithDebt() {
        return disableCloseCafeSessionWithDebt;
    }

    public void setDisableCloseCafeSessionWithDebt(boolean disableCloseCafeSessionWithDebt) {
        this.disableCloseCafeSessionWithDebt = disableCloseCafeSessionWithDebt;
    }

    public boolean getConfirmEmployeeAttendancesOnSessionOpening() {
        return confirmEmployeeAttendancesOnSessionOpening;
    }

    public void setConfirmEmployeeAttendancesOnSessionOpening(boolean confirmEmployeeAttendancesOnSessionOpening) {
        this.confirmEmployeeAttendancesOnSessionOpening = confirmEmployeeAttendancesOnSessionOpening;
    }

    public CafeSessionCanDeleteOrdersOutOfSessionSetup getCanDeleteOrdersOutOfSession() {
        return canDeleteOrdersOutOfSession;
    }

    public void setCanDeleteOrdersOutOfSession(CafeSessionCanDeleteOrdersOutOfSessionSetup canDeleteOrdersOutOfSession) {
        this.canDeleteOrdersOutOfSession = canDeleteOrdersOutOfSession;
    }

    public CafeSessionOpenOnAuthSetup getOpenOnAuth() {
        return openOnAuth;
    }

    public void setOpenOnAuth(CafeSessionOpenOnAuthSetup openOnAuth) {
        this.openOnAuth = openOnAuth;
    }

    public CafeSessionOpenPayInSetup getPayInOnSessionOpen() {
        return payInOnSessionOpen;
    }

    public void setPayInOnSessionOpen(CafeSessionOpenPayInSetup payInOnSessionOpen) {
        this.payInOnSessionOpen = payInOnSessionOpen;
    }

    public PayInOutType getPayInOnSessionOpenType() {
        return payInOnSessionOpenType;
    }

    /**
     * Setting null puts the field back to its initial state.
     */
    public void setPayInOnSessionOpenType(PayInOutType payInOnSessionOpenType) {
        this.payInOnSessionOpenType = payInOnSessionOpenType;
    }

    public boolean isConfirmXReportPermission() {
        return confirmXReportPermission;
    }

    public void setConfirmXReportPermission(boolean confirmXReportPermission) {
        this.confirmXReportPermission = confirmXReportPermission;
    }
}
