package resto.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.DataClassEntityField;

/**
 * Sections bound to a terminal. All sections in the set share one group, and adding a section from
 * another group empties the set first.
 */
@DataClassEntityField
public class RestaurantSectionSet {
    public RestaurantSectionSet(Terminal terminal) {
        this.terminal = terminal;
    }

    protected RestaurantSectionSet() {}

    public boolean contains(RestaurantSection section) {
        return restaurantSections.contains(section);
    }

    public int size() {
        return restaurantSections.size();
    }

    public boolean add(RestaurantSection restaurantSection) {
        if (restaurantSections.contains(restaurantSection)) {
            return false;
        }
        // Groups are compared by reference, so a distinct Group instance clears the set even if it
        // is equal.
        if (restaurantSection.getGroup() != group) {
            // Очищаем сет
            for (RestaurantSection rs : new ArrayList<RestaurantSection>(restaurantSections)) {
                rs.removeTerminal(terminal);
            }
            restaurantSections.clear();
            group = restaurantSection.getGroup();
        }
        restaurantSections.add(restaurantSection);
        // updating() and update() on the terminal bracket the section's addTerminal call.
        terminal.updating();
        restaurantSection.addTerminal(terminal);
        terminal.update();

        return true;
    }

    public boolean remove(RestaurantSection section) {
        if (restaurantSections.remove(section)) {
            terminal.updating();
            section.removeTerminal(terminal);
            // Emptying the set resets the group, so the next add accepts a section from any group.
            if (restaurantSections.isEmpty()) {
                group = null;
            }
            terminal.update();
            return true;
        }
        return false;
    }

    public void clear() {
        for (RestaurantSection rs : new ArrayList<RestaurantSection>(restaurantSections)) {
            remove(rs);
        }
        group = null;
    }

    @Nullable
    public Group getGroup() {
        return group;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getRestaurantSections() {
        // Read-only view. Changes go through add and remove so the terminal links stay in step.
        return Collections.unmodifiableSet(restaurantSections);
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSection> restaurantSections = new HashSet<RestaurantSection>();

    @Nullable
    private Group group = null;

    private Terminal terminal;
}
