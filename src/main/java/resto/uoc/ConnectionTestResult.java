package resto.uoc;

import resto.db.DataClass;

/**
 * Результат проверки регистрации сервера в UOC ({@link UocService#checkRegistrationInUoc()}).
 */
@DataClass
public class ConnectionTestResult {
}
