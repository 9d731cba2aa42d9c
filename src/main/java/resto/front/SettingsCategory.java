/*
 * A mutable bean for one settings category: a name and its list of items, both filled through
 * setters and returned as stored, without copying.
 */
package resto.front;

import java.util.List;

/**
 * Категория настроек кассы (из spring/cafe-settings.xml).
 */
public class SettingsCategory {
    private String name;
    private List<SettingsItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SettingsItem> getItems() {
        return items;
    }

    public void setItems(List<SettingsItem> items) {
        this.items = items;
    }
}
