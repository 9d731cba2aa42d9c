/*
 * Carries one front-end event as a type string plus whatever varargs were passed at construction;
 * both fields are final.
 */
package resto.front.events;

import resto.utils.log4j.RestoLogger;

public class FrontEvent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final String eventType;
    private final Object[] args;

    public FrontEvent(String eventType, Object... args) {
        this.eventType = eventType;
        this.args = args;
    }
}
