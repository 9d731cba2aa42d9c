/*
 * Holds settings metadata defined in a Spring XML file on the classpath; getInstance returns the
 * "settingsFactory" bean from it. Spring injects the category list, and afterPropertiesSet then
 * indexes every item of every category by name and stamps each item with its category's name.
 * Lookups by name and the all-items list both read that index.
 */
package resto.front;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import resto.utils.Exceptions;

public class SettingsMetadata implements InitializingBean  {

    /**
     * The context is built and refreshed when the class is initialised, so the XML is loaded once
     * and shared by every getInstance call.
     */
    private final static ClassPathXmlApplicationContext SETTINGS_METADATA_CONTEXT =
            new ClassPathXmlApplicationContext(new String[] { "/spring/cafe-settings.xml" }, true);

    private List<SettingsCategory> categories;

    /**
     * Insertion order is kept, so getAllItems returns items category by category in the order the
     * XML declares them.
     */
    private final Map<String, SettingsItem> itemsMap = new LinkedHashMap<String, SettingsItem>();

    public static SettingsMetadata getInstance() {
        // Загружаем settings-metadata
        return (SettingsMetadata) SETTINGS_METADATA_CONTEXT.getBean("settingsFactory");
    }

    public List<SettingsCategory> getCategories() {
        return categories;
    }

    @Required
    public void setCategories(List<SettingsCategory> categories) {
        this.categories = categories;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (SettingsCategory category : categories) {
            // Categories with a null item list are skipped.
            if (category.getItems() != null) {
                // Заполняем Map элементов настроек, для быстрого доступа
                for (SettingsItem item : category.getItems()) {
                    if (!itemsMap.containsKey(item.getName())) {
                        itemsMap.put(item.getName(), item);
                    } else {
                        // Names must be unique across all categories. A second item named "x" in
                        // any category fails bean initialisation.
                        throw Exceptions.illegalArgument("Duplicated settings item name '%s'", item.getName());
                    }
                    item.setCategoryName(category.getName());
                }
            }
        }
    }

    public SettingsItem getItem(String itemName) {
        // Returns null for an unknown name.
        return itemsMap.get(itemName);
    }

    public List<SettingsItem> getAllItems() {
        // Each call returns a new list, so callers can change it without touching the index.
        return new ArrayList<SettingsItem>(itemsMap.values());
    }
}
