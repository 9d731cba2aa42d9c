/*
 * Declares registration in Uoc, a registration check and a task for updating entities.
 */
package resto.uoc;

public interface UocService {

    void registerInUoc();

    ConnectionTestResult checkRegistrationInUoc();

    Runnable getEntitiesUpdateTask();
}
