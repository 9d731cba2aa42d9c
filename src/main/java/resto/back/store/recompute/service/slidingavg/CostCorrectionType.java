/*
 * Cost-correction modes: off, automatic, or run on a cron schedule.
 */
package resto.back.store.recompute.service.slidingavg;

import resto.db.DataClass;

@DataClass
public enum CostCorrectionType {
    OFF,
    AUTO,
    SCHEDULE
}
