package resto.devices;

import resto.db.DataClassEntityField;
import resto.db.OldName;

/**
 * Driver stored as an entity field of a device.
 */
@DataClassEntityField
@OldName("ServiceDriver")
public interface AgentDriver {

    /**
     * Дружественная (локализованная) модель драйвера.
     */
    String getFriendlyModel();

    /**
     * Человеко-непонятное системное имя модели драйвера для прямого отождествления
     * с моделями Агента(ов).
     */
    String getAgentModel();

    /**
     * Системное имя драйвера.
     */
    String getDriverName();
}
