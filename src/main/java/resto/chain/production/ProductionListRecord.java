/*
 * Row data for a list of production documents. It extends the accounting-document record with the
 * destination department, two supplier users, an order time limit, the order blank name and three
 * shipment-state flags. Every member is a plain accessor with no validation.
 */
package resto.chain.production;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.AccountingDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class ProductionListRecord extends AccountingDocumentListRecord {
    private DepartmentEntity departmentTo;
    private User supplierTo;
    private User supplierFrom;
    private OrderTimeLimit orderEndTime;
    private String orderBlankName;
    /**
     * The three flags are independent booleans that default to false. Nothing here ties them
     * together, so a record can be marked received without being marked shipped.
     */
    private boolean isReadyForShipment;
    private boolean isShipped;
    private boolean isReceived;

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        this.departmentTo = departmentTo;
    }

    public User getSupplierTo() {
        return supplierTo;
    }

    public void setSupplierTo(User supplierTo) {
        this.supplierTo = supplierTo;
    }

    public User getSupplierFrom() {
        return supplierFrom;
    }

    public void setSupplierFrom(User supplierFrom) {
        this.supplierFrom = supplierFrom;
    }

    public OrderTimeLimit getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(OrderTimeLimit orderEndTime) {
        this.orderEndTime = orderEndTime;
    }

    public String getOrderBlankName() {
        return orderBlankName;
    }

    /**
     * Only this setter is annotated to accept null; the getter returns whatever was set, including
     * null.
     */
    public void setOrderBlankName(@Nullable String orderBlankName) {
        this.orderBlankName = orderBlankName;
    }

    public boolean isReadyForShipment() {
        return isReadyForShipment;
    }

    public void setReadyForShipment(boolean readyForShipment) {
        isReadyForShipment = readyForShipment;
    }

    public boolean isShipped() {
        return isShipped;
    }

    public void setShipped(boolean shipped) {
        isShipped = shipped;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean received) {
        isReceived = received;
    }
}
