/*
 * Mutable pair of strings, a session and a workshop, used as the value per store–product pair in
 * PreparedRegisterCache.
 */
package resto.chain.production;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class PreparedRegisterCacheItem {
    private String session;
    private String workshop;

    public PreparedRegisterCacheItem() {
    }

    public PreparedRegisterCacheItem(String session, String workshop) {
        this.session = session;
        this.workshop = workshop;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getWorkshop() {
        return workshop;
    }

    public void setWorkshop(String workshop) {
        this.workshop = workshop;
    }
}
