/*
 * Persistent record of an action a user took, stored through Hibernate as a subclass of
 * RestoEvent. It keeps the event type, the acting user and terminal, session properties embedded
 * in the same row, embedded authorization data and an optional comment. The protected constructor
 * builds the session properties from a given session; the public one fills the user and terminal
 * from the current terminal session and stores authorization data with no session attached. The
 * Property constants name persisted paths, including fields inside the embedded session.
 */
package resto.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.SessionBase;
import resto.caller.TerminalSessionImpl;
import resto.config.Group;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * Single-table inheritance: rows of this class carry "UAE" in the five-character dtype column, so
 * subclass discriminators must also fit in five characters. The date index is clustered, and
 * session_id supports lookup by session.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorColumn(name = "dtype", length = 5, discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("UAE")
@TypeDef(name = "UserActionEventType", typeClass = UserActionEventTypeMapping.class)
@TableIndexes({
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(columnNames = "session_id")
})
@Sparse
public class UserActionEvent extends RestoEvent implements SessionBase
{
    // Paths with a dot reach into the embedded session columns, so SESSION_ID, GROUP and
    // SESSION_NUMBER depend on CafeSessionProperties keeping its id, group and number fields.
    public static final Property<AuthData> AUTH = new Property<>("auth");
    public static final Property<Terminal> TERMINAL = new Property<>("terminal");
    public static final Property<CafeSessionProperties> SESSION = new Property<>("session");
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<Group> GROUP = new Property<>("session.group");
    public static final Property<Integer> SESSION_NUMBER = new Property<>("session.number");

    // Stored through the UserActionEventType mapping declared on the class, in at most 20
    // characters.
    @Type(type = "UserActionEventType")
    @Column(length = 20)
    private UserActionEventType eventType;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User user;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Terminal terminal;

    // Built from the cafe session when the event is created and stored in the event's own row;
    // null when no session was given.
    @Embedded @Nullable
    private CafeSessionProperties session;

    @Embedded
    private AuthData auth;

    @Column(length = 2000)
    @Nullable
    private String comment;

    // No-argument constructor that Hibernate uses to build instances when loading rows.
    protected UserActionEvent()
    {
    }

    protected UserActionEvent(Date date, UserActionEventType eventType, @Nullable User user,
                              @Nullable Terminal terminal,
                              @Nullable ICafeSession cafeSession)
    {
        super(date);
        this.eventType = eventType;
        this.user = user;
        this.terminal = terminal;
        if ( cafeSession != null )
            this.session = new CafeSessionProperties( cafeSession );
    }

    /**
     * Ивент, произошедший во время авторизации, но не привязанный к сессии
     */
    public UserActionEvent(Date date, UserActionEventType eventType, @Nullable AuthData auth)
    {
        // Takes the user from TerminalSessionImpl.getUserSafe() and the terminal from the current
        // terminal session, or null when there is none; no cafe session is attached, and auth is
        // set only after the delegated constructor runs.
        this(date, eventType, TerminalSessionImpl.getUserSafe(),
                TerminalSessionImpl.tryGet() != null ?
                        TerminalSessionImpl.tryGet().getTerminal() : null, null);
        this.auth = auth;
    }

    // Always zero for this event.
    public int getItemsCount() {
        return 0;
    }

    public AuthData getAuth() {
        return auth;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    @Nullable
    public CafeSessionProperties getSession() {
        return session;
    }

    @Override
    @Nullable
    public Guid getSessionId() {
        // Returns null when the event has no session rather than failing.
        return session != null ? session.getId() : null;
    }

    public void setSession(@Nullable CafeSessionProperties session) {
        this.session = session;
    }

    public void setEventType(UserActionEventType eventType) {
        this.eventType = eventType;
    }

    public UserActionEventType getUserActionEventType() {
        return eventType;
    }

    public void setUser(@Nullable User user) {
        this.user = user;
    }

    public void setTerminal(@Nullable Terminal terminal) {
        this.terminal = terminal;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }
}
