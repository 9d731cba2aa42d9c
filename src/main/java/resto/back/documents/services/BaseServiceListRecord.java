/*
 * Holds one row of a service document list. It carries the invoice numbers, revenue account,
 * document number and date, supplier and department through plain getters and setters. The
 * document date is the only field that goes through DateUtils.copyDate. The other fields are
 * stored and returned exactly as given.
 */
package resto.back.documents.services;

import java.util.Date;

import resto.back.accounting.Account;
import resto.back.documents.EditableDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class BaseServiceListRecord extends EditableDocumentListRecord
{
    /**
     * Kept alongside invoice as a separate string, and each has its own getter and setter.
     */
    private String invoiceIncomingNumber;
    private Account revenueAccount;
    private String invoice;
    private String docNumber;
    private Date docDate;
    private User supplier;
    private DepartmentEntity department;

    public void setInvoiceIncomingNumber(String invoiceIncomingNumber)
    {
        this.invoiceIncomingNumber = invoiceIncomingNumber;
    }

    public void setRevenueAccount(Account revenueAccount)
    {
        this.revenueAccount = revenueAccount;
    }
    
    public void setInvoice(String invoice)
    {
        this.invoice = invoice;
    }

    public Account getRevenueAccount()
    {
        return revenueAccount;
    };
    
    public String getInvoiceIncomingNumber()
    {
        return invoiceIncomingNumber;
    }
    
    public String getInvoice()
    {
        return invoice;
    }
    
    public String getDocNumber()
    {
        return docNumber;
    }

    
    public void setDocNumber(String docNumber)
    {
        this.docNumber = docNumber;
    }
    
    /**
     * The date goes through DateUtils.copyDate both when read and when set. Other fields are
     * returned and stored as given.
     */
    public Date getDocDate()
    {
        return DateUtils.copyDate(docDate);
    }

    public void setDocDate(Date docDate)
    {
        this.docDate = DateUtils.copyDate(docDate);
    }

    public User getSupplier()
    {
        return supplier;
    }

    public void setSupplier(User supplier)
    {
        this.supplier = supplier;
    }

	/**
	 * Department has no check, so null is stored as given.
	 */
	public DepartmentEntity getDepartment()
	{
		return department;
	}

	public void setDepartment(DepartmentEntity department)
	{
		this.department = department;
	}
    
}
