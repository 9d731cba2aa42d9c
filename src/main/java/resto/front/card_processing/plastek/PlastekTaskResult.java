package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;
import resto.front.card_processing.ChequePrintHelper;

/**
 * Base of all Plastek results, carrying the terminal's merchant, location, terminal and login
 * data.
 */
@DataClass
public class PlastekTaskResult extends AgentOkDeviceResult {

    protected PlastekTaskResult() {
    }

    // идентификатор предприятия в штатном ПО терминала Plastek
    private int merchantId;

    public int getMerchantId() {
        return merchantId;
    }

    // идентификатор точки продаж в штатном ПО терминала Plastek
    private int locationId;

    public int getLocationId() {
        return locationId;
    }

    // идентификатор терминала в штатном ПО терминала Plastek
    private String terminalId;

    public String getTerminalId() {
        return terminalId;
    }

    // логин в штатном ПО терминала Plastek
    private String login;

    public String getLogin() {
        return login;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * By default nothing is printed; subclasses add their own lines.
     */
    public void printBody(ChequePrintHelper helper) {

    }


    /**
     * false means no signature block; results that need one override this.
     */
    public boolean printSignature(ChequePrintHelper helper) {
        return false;
    }
}
