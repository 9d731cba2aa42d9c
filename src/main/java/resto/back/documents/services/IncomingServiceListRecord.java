/*
 * Adds to the service list record an employee and a from date.
 */
package resto.back.documents.services;

import java.util.Date;

import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class IncomingServiceListRecord extends BaseServiceListRecord
{
    private User employeePassToAccount;
    private Date fromDate;
    
    public User getEmployeePassToAccount()
    {
        return employeePassToAccount;
    }
    
    public void setEmployeePassToAccount(User employeePassToAccount)
    {
        this.employeePassToAccount = employeePassToAccount;
    }
    
    public Date getFromDate()
    {
        return fromDate;
    }

    /**
     * The setter passes the date through DateUtils.copyDate, while getFromDate returns the stored
     * field as is.
     */
    public void setFromDate(Date fromDate)
    {
        this.fromDate = DateUtils.copyDate(fromDate);
    }
}
