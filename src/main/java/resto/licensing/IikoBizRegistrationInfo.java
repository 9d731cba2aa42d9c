package resto.licensing;

import resto.db.DataClass;

/**
 * Данные пользователя, зарегистрированного в облачном сервисе; по ним создаётся пользователь сервера.
 */
@DataClass
public class IikoBizRegistrationInfo {

    /**
     * No setters are declared, so callers can only read these values.
     */
    private String userName;

    private String userEmail;

    private String phone;

    private String password;

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }
}
