/*
 * A contract for step-counted progress that can be started, stepped and finished.
 */
package resto.replication.importer.generator;

public interface Progress {
    double getProgress();

    void doStep();

    void start(int steps);

    void finish();

    int getTotalSteps();
    int getCurrentStep();
}
