/*
 * Extends the external device settings with a font width, a protocol version choice and lists of
 * tax and payment items for a fiscal register. Equality and hashing are inherited, so only the
 * fields compared there decide whether two objects match; these four fields do not.
 */
package resto.devices.agent;

import java.util.List;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.devices.FiscalRegisterPaymentItem;
import resto.devices.FiscalRegisterTaxItem;

@DataClass
public class ExternalCashRegisterSettings extends ExternalDeviceSettings {
    @DefaultNull
    ExternalDeviceNumberSetting font0Width;
    @DefaultNull
    ExternalDeviceCustomEnumSetting ofdProtocolVersion; // Версия ОФД
    List<FiscalRegisterTaxItem> fiscalRegisterTaxItems;
    List<FiscalRegisterPaymentItem> fiscalRegisterPaymentItems;

    protected ExternalCashRegisterSettings() {
    }

    public List<FiscalRegisterTaxItem> getFiscalRegisterTaxItems() {
        return fiscalRegisterTaxItems;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through the
     * getter.
     */
    public void setFiscalRegisterTaxItems(List<FiscalRegisterTaxItem> fiscalRegisterTaxItems) {
        this.fiscalRegisterTaxItems = fiscalRegisterTaxItems;
    }

    public List<FiscalRegisterPaymentItem> getFiscalRegisterPaymentItems() {
        return fiscalRegisterPaymentItems;
    }

    public void setFiscalRegisterPaymentItems(List<FiscalRegisterPaymentItem> fiscalRegisterPaymentItems) {
        this.fiscalRegisterPaymentItems = fiscalRegisterPaymentItems;
    }
}
