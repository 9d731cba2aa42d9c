package resto.monitoring.activity;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Нечто, начавшееся в известный момент и, возможно, уже завершившееся.
 */
public interface WithBeginAndDuration {

    /**
     * When the activity started.
     */
    Date getBeginDate();

    /** Длительность в миллисекундах; null, пока не завершилось. */
    @Nullable
    Long getDurationMs();
}
