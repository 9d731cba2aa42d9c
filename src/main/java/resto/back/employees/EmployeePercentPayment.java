/*
 * Records an employee's percentage-of-sales earning for a closed cash session as a deprecated
 * counteragent transaction (discriminator "OPP") of type TARIFF_PERCENT, using the cafe's employee
 * current liabilities and salary expense accounts. The constructor takes the session, responsible
 * user, auth, id and department from the CloseSessionEvent, and keeps the sales sum the percentage
 * was computed from for the details text.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;

@Deprecated
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("OPP")
public class EmployeePercentPayment extends CounteragentTransaction {
 
    private BigDecimal salesSum;
    
    /**
     * No-argument constructor that leaves salesSum null.
     */
    protected EmployeePercentPayment() {
    }

    public EmployeePercentPayment(Date date, User employee, CloseSessionEvent closeSession, BigDecimal percentSum, BigDecimal salesSum) {
        super(date,
              employee,
              CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
              CafeSetup.getCafe().getAccounts().getSalaryExpense(),
              null,
              percentSum,
              TransactionType.TARIFF_PERCENT,
              closeSession.getSession(),
              closeSession.getResponsibleUser(), 
              closeSession.getAuth(), 
              closeSession.getId());

        this.salesSum = salesSum;
        // The department comes from the closed session rather than from the employee.
        setDepartment(closeSession.getDepartment());
    }

    @Override
    public String getDetailsString() {
        // "???" is shown when the transaction has no number.
        String sessionNumber = getNum() != null ? getNum() : "???";
        return LocalizationUtil.getMessage(RestoServerResources.SALES_PERCENTAGE,
                                           sessionNumber,
                                           DecimalUtils.formatSum(getSalesSum()));
    }

    public BigDecimal getSalesSum() {
        return salesSum;
    }

    public void setSalesSum(BigDecimal salesSum) {
        this.salesSum = salesSum;
    }

    /**
     * The employee is stored as the counteragentFrom side of the transaction.
     */
    public User getEmployee() {
        return getCounteragentFrom();
    }
    
}
