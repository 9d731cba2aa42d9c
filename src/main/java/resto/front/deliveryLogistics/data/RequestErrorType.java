/*
 * Lists request-level outcomes of a logistics call: WITHOUT_ERROR at id 0 and failures at ids 1 to
 * 4. The response DTOs carry one of these, and getRequestErrorById turns a numeric id back into
 * its constant.
 */
package resto.front.deliveryLogistics.data;

import resto.RestoException;
import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum RequestErrorType implements LocalizableName{
    WITHOUT_ERROR(0, "Без ошибки"),
    INTERNAL_ERROR(1, "Внутренняя ошибка приложения"),
    LICENSE_ERROR(2, "Ошибка лицензии"),
    DATA_FORMAT_ERROR(3, "Ошибка в формате данных"),
    CANNOT_GEOCODING(4, "Адрес ресторана не отгеокодирован");

    private int id;

    RequestErrorType(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Does a linear scan over values(), so id 2 returns LICENSE_ERROR. Any id outside 0 to 4
     * throws RestoException rather than returning null, so callers need not null-check the result.
     */
    public static RequestErrorType getRequestErrorById(int id) {
        for(RequestErrorType requestErrorType: RequestErrorType.values()) {
            if (requestErrorType.getId() == id)
                return requestErrorType;
        }
        throw RestoException.format("Unknown RequestErrorType with id = %s", id);
    }
}
