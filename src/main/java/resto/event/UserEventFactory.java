/*
 * Declares an interface with no methods or constants.
 */
package resto.event;

public interface UserEventFactory {
}
