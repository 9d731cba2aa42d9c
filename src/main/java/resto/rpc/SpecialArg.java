package resto.rpc;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Служебные аргументы вызова, передаваемые в XML запроса вместе с аргументами метода.
 */
public enum SpecialArg {
    /** Тип клиента. */
    CLIENT_TYPE("clientType", String.class),
    /** Идентификатор вызова, присвоенный клиентом. */
    CLIENT_CALL_ID("clientCallId", Guid.class),
    /** Ревизия сущностей у клиента; если задана, в ответ добавляются обновления сущностей. */
    ENTITIES_VERSION("entitiesVersion", Integer.class),
    /** Передавать обновления сущностей без преобразования для клиента. */
    USE_RAW_ENTITIES("useRawEntities", Boolean.class),
    /** Добавить в ответ результаты проверок watchdog. */
    REQUEST_WATCHDOG_CHECK_RESULTS("requestWatchDogCheckResults", Boolean.class),
    /** Хеш лицензии, известной клиенту. */
    LICENSE_HASH("licenseHash", Integer.class),
    /** Хеш состояния ограничений, известного клиенту. */
    RESTRICTIONS_STATE_HASH("restrictionsStateHash", Integer.class);

    /**
     * Tag names must stay distinct, because byName returns the first constant that matches.
     */
    @NotNull
    private final String name;
    @NotNull
    private final Class<?> type;

    SpecialArg(@NotNull String name, @NotNull Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Имя тега аргумента в XML.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Тип значения аргумента.
     */
    @NotNull
    public Class<?> getType() {
        return type;
    }

    /**
     * Служебный аргумент с данным именем тега или {@code null}.
     */
    public static SpecialArg byName(@NotNull String name) {
        // This is a linear scan over the seven constants. The match is case-sensitive, and an
        // unknown tag yields null rather than an exception.
        for (SpecialArg arg : values()) {
            if (arg.name.equals(name)) {
                return arg;
            }
        }
        return null;
    }
}
