package resto.pbx;

import resto.db.DataClassEntityField;

/**
 * Параметры авторизации на АТС пользователя или терминала.
 */
@DataClassEntityField
public class PbxAuthorizationSettings {
}
