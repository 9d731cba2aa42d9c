/*
 * Minimal view of a cafe session: its id, number and group.
 */
package resto.front;

import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public interface ICafeSession {
    Guid getId();

    int getNumber();

    Group getGroup();
}
