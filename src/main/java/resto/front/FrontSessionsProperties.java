package resto.front;

import com.google.common.collect.Maps;

import java.util.Map;

import org.hibernate.validator.NotNull;
import org.joda.time.Hours;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Дополнительные настройки и ограничения для фронтовых сессий
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class FrontSessionsProperties extends PersistedEntity {

    /**
     * Per-role overrides, in seconds. Roles absent here fall back to maximumSessionDuration.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Role, Long> maximumSessionDurationForRole = Maps.newHashMap();

    /**
     * The DB default of 86400 must match the field initializer: 24 hours × 3600 seconds = 86400.
     */
    @Updatable
    @DefaultNumber(86400)
    private long maximumSessionDuration = Hours.hours(24).toStandardSeconds().getSeconds();

    /**
     * Each instance created this way gets a fresh id from Guid.next().
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public FrontSessionsProperties() {
        super(Guid.next());
    }

    /**
     * Keeps the source's id. The role map is assigned, not copied, so both instances share one
     * map.
     */
    public FrontSessionsProperties(@org.jetbrains.annotations.NotNull FrontSessionsProperties sessionsProperties) {
        super(sessionsProperties.getId());
        maximumSessionDuration = sessionsProperties.maximumSessionDuration;
        maximumSessionDurationForRole = sessionsProperties.maximumSessionDurationForRole;
    }

    /**
     * Возвращает максимальную продолжительность сессии для ролей, в качестве
     * ключей используются роли, в качестве значений - продолжительность
     * сессии в секундах.
     */
    @org.jetbrains.annotations.NotNull
    public Map<Role, Long> getMaximumSessionDurationForRole() {
        return maximumSessionDurationForRole;
    }

    /**
     * Устанавливает максимальную продолжительность сессии для ролей, в качестве
     * ключей используются роли, в качестве значений - продолжительность
     * сессии в секундах.
     *
     * @param maximumSessionDurationForRole роль -> макс. продолжительность в секундах
     */
    public void setMaximumSessionDurationForRole(@org.jetbrains.annotations.NotNull Map<Role, Long> maximumSessionDurationForRole) {
        // The assignment sits between updating() and update(). Keep that bracket around any
        // further field change.
        updating();
        this.maximumSessionDurationForRole = maximumSessionDurationForRole;
        update();
    }

    /**
     * Возвращает продолжительность сессии (в секундах) для всех ролей кроме тех
     * которые находятся в maximumSessionDurationForRole.
     */
    public long getMaximumSessionDuration() {
        return maximumSessionDuration;
    }

    /**
     * Устанавливает продолжительность сессии (в секундах) для всех ролей,
     * кроме тех которые находятся в maximumSessionDurationForRole.
     *
     * @param maximumSessionDuration Макс. продолжительность по умолчанию в секундах
     */
    public void setMaximumSessionDuration(long maximumSessionDuration) {
        updating();
        this.maximumSessionDuration = maximumSessionDuration;
        update();
    }
}
