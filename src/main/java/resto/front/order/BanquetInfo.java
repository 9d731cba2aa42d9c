/*
 * Holds a banquet's free-form string properties plus a modification timestamp taken once at
 * construction, since that field is final and has no setter.
 */
package resto.front.order;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Дополнительная информация по банкету. Отдельно от заказа банкета, хотя и живёт, по идее,
 * только вместе с ним.
 */
@DataClass
public class BanquetInfo {

    private Date createDate = null;

    @NotNull
    private final Map<String, String> properties = new HashMap<>();

    private final Date modifiedDate = new Date();

    public BanquetInfo() { }

    public BanquetInfo(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    /**
     * An absent key yields an empty string rather than null; a key stored with a null value still
     * returns null.
     */
    public String getProperty(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return "";
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void onchange() {}
}
