/*
 * Holds the close information for a cafe session together with its group and session id, as a
 * cached entity coming from the front. It has no behaviour beyond accessors, and getItemsCount
 * reports 0.
 */
package resto.frontnet;

import org.hibernate.validator.NotNull;

import resto.config.Group;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.front.cashops.SessionCloseInfo;

@DataClass
@FrontSourceEntity
public class CafeSessionCloseInfoContainer extends CachedEntity {
    private SessionCloseInfo info;

    private Group group;

    /**
     * Only sessionId carries the validator's not-null rule; info and group may stay unset.
     */
    @NotNull
    private Guid sessionId;

    public CafeSessionCloseInfoContainer() {
    }

    /**
     * The id goes to CachedEntity, and the other arguments are stored as given.
     */
    public CafeSessionCloseInfoContainer(Guid id, SessionCloseInfo info, Group group, Guid sessionId) {
        super(id);
        this.info = info;
        this.group = group;
        this.sessionId = sessionId;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    public SessionCloseInfo getInfo() {
        return info;
    }

    public void setInfo(SessionCloseInfo info) {
        this.info = info;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }
}
