/*
 * Stores TAPI settings: an on/off switch, how lines are filtered, the filter pattern, an explicit
 * map of observed lines, and a phone number format. Defaults are set both by field initializers
 * and by @Default annotations, which must agree; observableLines and phoneFormat start as null.
 */
package resto.pbx;

import com.google.common.base.MoreObjects;

import java.util.Map;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Updatable;

@DataClassEntityField
public class TapiSettings {

    @Updatable
    @DefaultBool(false)
    private boolean enabled = false;

    @Updatable
    private TapiLinesFilterType filterType = TapiLinesFilterType.REGEX;

    /**
     * In Java source "\\d" is the regex \d, so the pattern matches "CO000" followed by one or more
     * digits and captures the digits; for "CO00042" the group is "42".
     */
    @Updatable
    @DefaultString("CO000(\\d+)")
    private String linesFilterRegex = "CO000(\\d+)";

    /**
     * Has no initializer, so it stays null until set, and readers must allow for null.
     */
    @Updatable
    @DefaultNull
    private Map<String,String> observableLines;

    //Телефонный формат телефонии.
    @Updatable
    @DefaultNull
    private String phoneFormat;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TapiLinesFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(TapiLinesFilterType filterType) {
        this.filterType = filterType;
    }

    public String getLinesFilterRegex() {
        return linesFilterRegex;
    }

    public void setLinesFilterRegex(String linesFilterRegex) {
        this.linesFilterRegex = linesFilterRegex;
    }

    public Map<String, String> getObservableLines() {
        return observableLines;
    }

    public void setObservableLines(Map<String, String> observableLines) {
        this.observableLines = observableLines;
    }

    public String getPhoneFormat() {
        return phoneFormat;
    }

    public void setPhoneFormat(String phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    @Override
    public String toString() {
        // Lists all five fields, including the whole observableLines map.
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("filterType", filterType)
                .add("linesFilterRegex", linesFilterRegex)
                .add("observableLines", observableLines)
                .add("phoneFormat", phoneFormat)
                .toString();
    }
}
