/*
 * A read-only holder for an employee's passport series, number, issuer and issue date; each field
 * defaults to null and the class has no setters.
 */
package resto.front;

import java.util.Date;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Паспортные данные сотрудника.
 */
@DataClass
public class PassportInfo {
    @DefaultNull
    private String series;
    @DefaultNull
    private String number;
    @DefaultNull
    private String issuer;
    @DefaultNull
    private Date issueDate;

    public String getSeries() {
        return series;
    }

    public String getNumber() {
        return number;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getIssueDate() {
        return issueDate;
    }
}
