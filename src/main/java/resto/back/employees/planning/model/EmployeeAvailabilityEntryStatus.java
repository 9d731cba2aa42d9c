/*
 * Availability entry states; updateStatusWithOperationInfo must handle each constant.
 */
package resto.back.employees.planning.model;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EmployeeAvailabilityEntryStatus {
    NEW, APPROVED, DELETED
}
