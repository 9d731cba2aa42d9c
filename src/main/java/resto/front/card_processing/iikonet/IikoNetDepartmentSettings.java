/*
 * Holds the iikoNet connection settings for one department: an optional POS server address,
 * whether the POS server is used, the iikoNet id and a password. An instance is built either from
 * explicit values or by copying the same-named top-level fields of an IikoNetSettings object. Its
 * toString hides the password.
 */
package resto.front.card_processing.iikonet;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Updatable;

/**
 * Настройки iikoNet, относящиеся только к кафе
 */
@SuppressWarnings("FieldCanBeLocal")
@AccessType("field")
@DataClassEntityField
public class IikoNetDepartmentSettings {

    @Updatable
    @DefaultNull
    @Nullable
    private String iikoNetPosServerAddress;

    /**
     * The initializer gives true, so an instance made through the no-argument constructor also
     * starts with the POS server in use.
     */
    @DefaultBool(true)
    @Updatable
    private boolean shouldUsePos = true;

    @Updatable
    private String iikoNetId;

    @Updatable
    private String password;

    // FOR ORM
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoNetDepartmentSettings() { }

    public IikoNetDepartmentSettings(@Nullable String iikoNetPosServerAddress,
                                     boolean shouldUsePos,
                                     String iikoNetId,
                                     String password) {
        this.iikoNetPosServerAddress = iikoNetPosServerAddress;
        this.shouldUsePos = shouldUsePos;
        this.iikoNetId = iikoNetId;
        this.password = password;
    }

    /**
     * Copies the four values one by one, so later edits to the source settings do not reach this
     * object; a null argument throws NullPointerException.
     */
    public IikoNetDepartmentSettings(IikoNetSettings departmentSettings) {
        this(departmentSettings.getIikoNetPosServerAddress(),
                departmentSettings.isShouldUsePos(),
                departmentSettings.getIikoNetId(),
                departmentSettings.getPassword()
        );
    }

    @Override
    public String toString() {
        // The password always prints as three asterisks whatever its value, so a logged instance
        // never carries it; null fields print as null.
        return "IikoNetDepartmentSettings{" +
                "iikoNetPosServerAddress='" + iikoNetPosServerAddress + '\'' +
                ", shouldUsePos=" + shouldUsePos +
                ", iikoNetId='" + iikoNetId + '\'' +
                ", password='***'" +
                '}';
    }

    @Nullable
    public String getIikoNetPosServerAddress() {
        return iikoNetPosServerAddress;
    }

    public void setIikoNetPosServerAddress(@Nullable String iikoNetPosServerAddress) {
        this.iikoNetPosServerAddress = iikoNetPosServerAddress;
    }

    public boolean isShouldUsePos() {
        return shouldUsePos;
    }

    public void setShouldUsePos(boolean shouldUsePos) {
        this.shouldUsePos = shouldUsePos;
    }

    public String getIikoNetId() {
        return iikoNetId;
    }

    public void setIikoNetId(String iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
