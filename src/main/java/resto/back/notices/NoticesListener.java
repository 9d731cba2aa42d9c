/*
 * Entity listener that stamps the shared NoticesState with the current time on any notice
 * creation, deletion or update; since both onUpdating and onUpdated fire, one update stamps it
 * twice.
 */
package resto.back.notices;

import resto.db.ObjectEventListener;

public class NoticesListener implements ObjectEventListener<Notice> {

	@Override
	public void onCreated(final Notice entity) {
		change();
	}

	@Override
	public void onUpdating(final Notice entity) {
		change();
	}
	
	@Override
	public void onUpdated(final Notice entity) {
		change();
	}
	
	@Override
	public void onDeleted(final Notice entity) {
		change();
	}

	private void change() {
		NoticesState.getInstance().refreshDateUpdate();
	}

}
