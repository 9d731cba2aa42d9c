/*
 * Plain data holder for one saved report layout: its name, the layout as an XML string, the user
 * who created it and a shared flag.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.front.User;

@DataClassEntityField
public class StoreReportManagerSetup {
    private String name;
    private String layoutXML;
    private User userCreator;
    private boolean isShared;

    public StoreReportManagerSetup(String name, String layoutXML, User userCreator, boolean shared) {
        this.name = name;
        this.layoutXML = layoutXML;
        this.userCreator = userCreator;
        this.isShared = shared;
    }

    /**
     * Leaves every reference null and the shared flag false, so callers must fill the fields
     * through the setters before use.
     */
    protected StoreReportManagerSetup() {
    }

    public String getLayoutXML() {
        return layoutXML;
    }

    public void setLayoutXML(String layoutXML) {
        this.layoutXML = layoutXML;
    }

    public User getUserCreator() {
        return userCreator;
    }

    public void setUserCreator(User userCreator) {
        this.userCreator = userCreator;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
