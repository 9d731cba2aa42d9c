/*
 * Receives the combined progress fraction whenever it changes.
 */
package resto.replication.importer.generator;

public interface ProgressListener {
    void progressChanged(double progress);
}
