/*
 * Persisted agent entity with a localizable name and a list of address strings, cached as a root
 * entity and loaded through PersistedEntityLoader. Addresses are read through an unmodifiable view
 * and replaced by a validating setter that refills the same list in place; the string form appends
 * them to the name.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.hibernate.validator.NotNull;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Информация об агенте.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Agent extends LocalizableNamePersistedEntity {

    /**
     * Адреса агента.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private volatile Collection<String> addresses = new ArrayList<>();

    /**
     * Внутренний конструктор.
     */
    protected Agent() {
    }

    /**
     * Конструктор.
     *
     * @param id   Идентификатор.
     * @param name Название.
     */
    public Agent(Guid id, String name) {
        super(id, name);
    }

    /**
     * Возвращает адреса агента.
     *
     * @return Адреса агента.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        // Returns a read-only view of the field's list, not a copy; because setAddresses refills
        // that same list, the view shows later changes.
        return Collections.unmodifiableCollection(addresses);
    }

    /**
     * Задает адреса агента.
     *
     * @param addresses Адреса агента.
     */
    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        if (addresses == null) {
            throw new IllegalArgumentException("addresses argument is null.");
        }
        if (addresses.contains(null)) {
            throw new IllegalArgumentException("addresses argument contains null items.");
        }
        // Copies before clearing, which matters when the argument is this agent's own view from
        // getAddresses: clearing first would empty the source.
        Collection<String> newAddresses = new ArrayList<>(addresses);
        // ArrayList.equals compares in order, so the same addresses in a new order still count as
        // a change; equal lists skip updating() and update() entirely.
        if (!this.addresses.equals(newAddresses)) {
            updating();
            this.addresses.clear();
            this.addresses.addAll(newAddresses);
            update();
        }
    }

    @Override
    protected String toStringOverride() {
        StringBuilder sb = new StringBuilder(getName());
        if (addresses != null && !addresses.isEmpty()) {
            boolean isFirstAddress = true;
            sb.append(" (");
            for (String address : addresses) {
                if (!isFirstAddress) {
                    sb.append(", ");
                }
                sb.append(address);
                isFirstAddress = false;
            }
            sb.append(")");
        }
        return sb.toString();
    }
}
