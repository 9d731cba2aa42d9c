/*
 * Assembles a UserEvent and can check it against event metadata before handing it out. Every
 * constructor ends in the four-argument one, which creates the event, fills in the default
 * attributes and records the validate flag. The setters then add attributes to that same event,
 * and getEvent runs the check when it is enabled and returns the event.
 */
package resto.event;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.devices.Terminal;

/**
 * Билдер для UserEvent с проверкой на корректность заданных полей
 */
public class UserEventBuilder {

    private final UserEvent event;
    private final boolean validate;

    public UserEventBuilder(String eventType) {
        this(eventType, true);
    }

    public UserEventBuilder(String eventType, boolean validate) {
        // Without a date, the session's operation date from TerminalSessionImpl is used.
        this(eventType, validate, TerminalSessionImpl.getOpDate());
    }

    public UserEventBuilder(String eventType, Date date) {
        this(eventType, true, date);
    }

    public UserEventBuilder(String eventType, boolean validate, Date date) {
        this.event = new UserEvent(eventType, date);
        setupDefaultAttributes(event);
        this.validate = validate;
    }

    private static void setupDefaultAttributes(UserEvent event) {
        // The user is always set, but the terminal only when both a session and its terminal
        // exist, so an event built outside a session has no terminal attribute.
        event.setAttribute("user", TerminalSessionImpl.getUserSafe());
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if(terminalSession != null) {
            final Terminal terminal = terminalSession.getTerminal();
            if(terminal != null) {
                event.setAttribute("terminal", terminal);
            }
        }
    }

    public UserEventBuilder setAttribute(String name, @Nullable Object value) {
        event.setAttribute(name, value);
        return this;
    }

    public UserEventBuilder setAttributeIfNotSpecified(@NotNull String name, @Nullable Object value) {
        // Keeps any value already present, including the defaults "user" and "terminal".
        if (!event.hasAttribute(name)) {
            event.setAttribute(name, value);
        }
        return this;
    }

    public UserEventBuilder setAttributeIfNeeded(@NotNull String name, @Nullable Object value, boolean isNeeded) {
        if(isNeeded) {
            event.setAttribute(name, value);
        }
        return this;
    }

    public UserEvent getEvent() {
        // Validation runs on every call, and the same event object is returned each time, so later
        // setter calls change an event that has already been handed out.
        if (validate) {
            validate();
        }
        return event;
    }

    /**
     * Throws RestoException if EventsMetadata does not know the event type or if any of its
     * mandatory attributes is absent; optional attributes are not checked.
     */
    private void validate() {
        final EventsMetadata metadata = RestoServiceLocator.get(EventsMetadata.class);
        final EventTypeMetadata eventType = metadata.getEventType(event.getEventType());
        if (eventType == null) {
            throw RestoException.format("Unknown event type '%s'", event.getEventType());
        }
        for (EventAttributeMetadata attr : eventType.getMandatoryAttributes()) {
            if (!event.hasAttribute(attr.getId())) {
                throw RestoException.format("Event '%s' mandatory attribute '%s' is not set",
                        event.getEventType(), attr.getId());
            }
        }
    }

    @Nullable
    public UserEventAttribute getAttribute(String name) {
        return event.getAttribute(name);
    }

    public UserEventBuilder setDate(Date date) {
        event.setDate(date);
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it ends a call chain.
     */
    public void setDepartment(@Nullable DepartmentEntity department) {
        event.setDepartment(department);
    }
}
