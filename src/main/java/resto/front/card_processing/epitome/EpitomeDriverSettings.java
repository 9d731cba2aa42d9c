/*
 * Settings for the account-number driver: where to reach the database or the API server, how to
 * log in, a timeout, which guest-info headers to show and whether to print a signature place. The
 * class exposes getters only, and getHeadersToShow() hands out the stored list itself.
 */
package resto.front.card_processing.epitome;

import java.util.ArrayList;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Updatable;

@DataClassEntityField
public class EpitomeDriverSettings {

    private String server;

    private String database;

    private boolean useWindowsAccount;

    /**
     * Defaults to 180 on a newly constructed object.
     */
    private int timeOut = 180;

    private String login;

    private String password;

    /**
     * Marked with a default of true, so the database connection path is chosen unless a stored
     * value turns it off.
     */
    @DefaultBool(true)
    private boolean useDatabaseConnection;

    /**
     * Declared with an empty-string default rather than null.
     */
    @DefaultString("")
    private String serverApiUrl;

    /**
     * Created empty, so getHeadersToShow() returns an empty list rather than null when nothing is
     * configured. The getter returns this same list object, so any change a caller makes to it
     * changes the settings.
     */
    @Updatable
    private ArrayList<EpitomeGuestInfoHeaders> headersToShow = new ArrayList<>();

    private boolean printSignaturePlace;


    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

    public String getServerApiUrl() {
        return serverApiUrl;
    }

    public boolean isUseWindowsAccount() {
        return useWindowsAccount;
    }

    public boolean isUseDatabaseConnection() {
        return useDatabaseConnection;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public ArrayList<EpitomeGuestInfoHeaders> getHeadersToShow() {
        return headersToShow;
    }

    public boolean getPrintSignaturePlace() {
        return printSignaturePlace;
    }
}
