package resto.util.schedule;

/**
 * Задача, которую планировщик выполняет по расписанию.
 */
public interface ScheduledJob {

    /**
     * One run of the job, invoked on each tick of the schedule.
     */
    void execute();
}
