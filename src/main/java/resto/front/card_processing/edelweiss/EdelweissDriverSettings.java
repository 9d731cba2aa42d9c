package resto.front.card_processing.edelweiss;

import resto.db.DataClassEntityField;

/**
 * Хранилище настроек процессинга Edelweiss. Используются для хранения таких
 * настроек как параметры логина/пароля для работы с Edelweiss.
 * 
 */
@DataClassEntityField
public class EdelweissDriverSettings
{
    /**
     * Имя сервера системы.
     */
    private String edelServer = "Edelserv";

    /**
     * Имя БД ПМС Эдельвейса.
     */
    private String edelDb = "Edeldb";

    /**
     * Имя пользователя для логирования.
     */
    private String login;

    /**
     * Пароль пользователя для логирования.
     */
    private String password;

    /**
     * Печатать ли место для подписи.
     */
    private boolean printSignaturePlace;

    /**
     * Server and database names have defaults; login and password stay null until set, and the
     * signature place is not printed by default.
     */
    public EdelweissDriverSettings() {}

    public String getEdelServer()
    {
        return edelServer;
    }

    public String getEdelDb()
    {
        return edelDb;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean getPrintSignaturePlace()
    {
        return printSignaturePlace;
    }
}
