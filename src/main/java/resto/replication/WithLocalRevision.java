/*
 * Contract for objects that carry an int revision and a revision part.
 */
package resto.replication;

public interface WithLocalRevision {

    int getRevision();

    void setRevision(int revision);

    int getRevisionPart();

    void setRevisionPart(int revisionPart);
}
