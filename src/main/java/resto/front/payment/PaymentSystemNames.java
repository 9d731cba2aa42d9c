/*
 * Enumerates payment systems; each constant carries a fixed string name, returned by getName, and
 * the enum carries the resto.db DataClass marker.
 */
package resto.front.payment;

import resto.db.DataClass;

@DataClass
public enum PaymentSystemNames {
    IIKO_NET("iikoNet"),
    PLASTEK("plastek"),
    SBRF("sbrf"),
    SMART_SALE("smartsale"),
    TRPOS("trpos"),
    IIKO_CARD5("iikoCard5"),
    IIKO_CARD51("iikoCard51"),
    UCS("ucsPayment"),
    HOIST("hoist"),
    LUCKY_TICKET("luckyTicket"),
    JETTON("jetton"),
    EDELWEISS("edelweiss"),
    EPITOME("epitome"),
    PETROL_PLUS("petrolPlus");
    
    private String name;

    PaymentSystemNames(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
