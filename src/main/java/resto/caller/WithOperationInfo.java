/*
 * Gives read and write access to the OperationInfo recorded at creation and at the last
 * modification.
 */
package resto.caller;

public interface WithOperationInfo {
    OperationInfo getCreatedInfo();

    OperationInfo getModifiedInfo();

    void setCreatedInfo(OperationInfo createdInfo);

    void setModifiedInfo(OperationInfo modifiedInfo);

}
