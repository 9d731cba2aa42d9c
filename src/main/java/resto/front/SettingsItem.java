/*
 * A mutable bean that describes one register setting: its name, its type and the name of its
 * category. An item holds no reference to its SettingsCategory, only the category name as a
 * string.
 */
package resto.front;

import resto.db.DataClass;

/**
 * Описание одной настройки кассы (из spring/cafe-settings.xml).
 */
@DataClass
public class SettingsItem {
    private String name;
    private String categoryName;
    private SettingsItemType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public SettingsItemType getType() {
        return type;
    }

    public void setType(SettingsItemType type) {
        this.type = type;
    }
}
