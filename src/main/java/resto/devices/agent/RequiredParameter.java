/*
 * Describes one required parameter by its name, resource name, tip and data type, all stored as
 * strings.
 */
package resto.devices.agent;

import resto.db.DataClass;

/**
 * Обязательный параметр
 */
@DataClass
public class RequiredParameter {

    /**
     * Название параметра
     */
    String name = new String();

    /**
     * Название ресурса
     */
    String resourceName = new String();

    /**
     * Подсказка
     */
    String resourceTip = new String();

    /**
     * тип данных
     */
    String type = new String();

    /**
     * All four fields keep their empty-string initializers, so none of them is null after this
     * constructor.
     */
    public RequiredParameter() {
    }

    /**
     * resourceTip is not passed in and so stays an empty string. The other three take the
     * arguments as given, null included.
     */
    public RequiredParameter(String name, String resourceName, String type) {
        this.name = name;
        this.resourceName = resourceName;
        this.type = type;
    }

    public RequiredParameter(String name, String resourceName, String resourceTip, String type) {
        this.name = name;
        this.resourceName = resourceName;
        this.resourceTip = resourceTip;
        this.type = type;

    }
}
