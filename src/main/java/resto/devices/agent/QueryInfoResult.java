/*
 * Device result for an info query. It lists the register's payment types, its taxes and the
 * commands it supports, plus a flag for querying the electronic journal by the last session.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.devices.FiscalRegisterPaymentTypeInfo;
import resto.devices.FiscalRegisterTaxItem;

@DataClass
public class QueryInfoResult extends AgentOkDeviceResult {

    /**
     * All three lists start empty instead of null, so a result that fills nothing still passes the
     * not-null constraints.
     */
    @NotNull
    private List<FiscalRegisterPaymentTypeInfo> paymentTypesInfo = new ArrayList<FiscalRegisterPaymentTypeInfo>();

    @NotNull
    private List<FiscalRegisterTaxItem> taxesInfo = new ArrayList<FiscalRegisterTaxItem>();

    @NotNull
    private List<SupportedCommand> supportedCommands = new ArrayList<SupportedCommand>();

    /**
     * Starts as false both in Java and in the storage default.
     */
    @DefaultBool(false)
    private boolean capQueryElectronicJournalByLastSession = false;

}
