/*
 * Mutable result of one connection check: a success flag, a message, the check's type, an optional
 * failure reason and optional registration data. New instances go through reset, so they start as
 * successful with no message. Callers then use fail to mark a failure or appendMessage to
 * accumulate text.
 */
package resto.iikobiz.testConnection;

import com.google.common.base.Strings;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.iikobiz.registration.IikoBizRegistrationDto;

@DataClass
public class ConnectionTest {
    private boolean success;
    private String message;
    private ConnectionTestType connectionTestType;
    private ConnectionFailReason connectionFailReason;

    private IikoBizRegistrationDto iikoBizRegistrationInfo;

    public ConnectionTest() {
        reset();
    }

    /**
     * reset must run before the type is set, because reset clears connectionTestType.
     */
    public ConnectionTest(ConnectionTestType connectionTestType) {
        reset();
        this.connectionTestType = connectionTestType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ConnectionTestType getConnectionTestType() {
        return connectionTestType;
    }

    public void setConnectionTestType(ConnectionTestType connectionTestType) {
        this.connectionTestType = connectionTestType;
    }

    public ConnectionFailReason getConnectionFailReason() {
        return connectionFailReason;
    }

    public void setConnectionFailReason(ConnectionFailReason connectionFailReason) {
        this.connectionFailReason = connectionFailReason;
    }

    public IikoBizRegistrationDto getIikoBizRegistrationInfo() {
        return iikoBizRegistrationInfo;
    }

    public void setIikoBizRegistrationInfo(IikoBizRegistrationDto iikoBizRegistrationInfo) {
        this.iikoBizRegistrationInfo = iikoBizRegistrationInfo;
    }

    /**
     * Дополняет message указанным в appendMessage сообщением, разделяя строки символом переноса строки
     * @param appendMessage сообщение для добавления
     */
    public void appendMessage(String appendMessage){
        // A null or empty message is replaced outright; otherwise the texts are joined with a
        // newline, so "a" plus "b" gives "a\nb".
        message = Strings.isNullOrEmpty(message) ? appendMessage : String.format("%s\n%s", message, appendMessage);
    }

    /**
     * Replaces rather than appends the message, and a null failReason clears any earlier reason.
     */
    public void fail(String withMessage, @Nullable ConnectionFailReason failReason) {
        success = false;
        message = withMessage;
        connectionFailReason = failReason;
    }

    /**
     * Leaves iikoBizRegistrationInfo untouched, so registration data survives a reset.
     */
    public void reset() {
        success = true;
        message = null;
        connectionFailReason = null;
        connectionTestType = null;
    }
}
