/*
 * Common contract for objects exposing a session id that may be null.
 */
package resto.back.sales;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public interface SessionBase {

	@Nullable
	Guid getSessionId();
}
