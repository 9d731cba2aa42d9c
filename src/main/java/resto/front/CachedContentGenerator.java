/*
 * Contract for a source of named content that has a signature and a last-modified timestamp.
 */
package resto.front;

public interface CachedContentGenerator {
    String getName();

    String getSignature();

    String getContent();

    long getLastModified();
}
