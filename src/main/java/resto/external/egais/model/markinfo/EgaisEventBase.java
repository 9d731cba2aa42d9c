/*
 * Contract for event records: shouldProcess says whether to handle an event, and getSourceRarId
 * gives its non-null source id.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

import resto.db.FrontSourceEntity;

/**
 * Общий интерфейс для событий ЕГАИС
 */
@FrontSourceEntity
public interface EgaisEventBase {
    boolean shouldProcess();
    @NotNull String getSourceRarId();
}
