/*
 * Data holder for one executed script: the script string, when it ran and the build number. The
 * constructor and the setter both pass the date through DateUtils.copyDate, while the getter
 * returns the stored field directly.
 */
package resto.replication;

import java.util.Date;

import resto.utils.DateUtils;

public class ExecutedScriptDto {
    private String executedScript;
    private Date executedDate;
    private String buildNumber;

    /**
     * Leaves every field null; values are then supplied through the setters.
     */
    public ExecutedScriptDto() {
    }

    public ExecutedScriptDto(String executedScript, Date executedDate, String buildNumber) {
        this.executedScript = executedScript;
        this.executedDate = DateUtils.copyDate(executedDate);
        this.buildNumber = buildNumber;
    }

    public String getExecutedScript() {
        return executedScript;
    }

    public void setExecutedScript(String executedScript) {
        this.executedScript = executedScript;
    }

    public Date getExecutedDate() {
        return executedDate;
    }

    public void setExecutedDate(Date executedDate) {
        this.executedDate = DateUtils.copyDate(executedDate);
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }
}
