/*
 * Callback receiving a non-null collection of ids of closed sessions.
 */
package resto.back.sales;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface SessionsCloseListener {
	void onSessionsClosed(@NotNull Collection<Guid> sessionIds);
}
