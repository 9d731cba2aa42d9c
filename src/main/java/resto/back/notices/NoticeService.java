/*
 * Exposes notices over RPC under the name notices: clients fetch notices from a revision upward
 * and send notices back to be merged and saved.
 */
package resto.back.notices;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(name = "notices")
public class NoticeService {
	
	private static EntityManager em = RestoServiceLocator.get(EntityManager.class);
	
	@Op
	public static @NotNull Collection<Notice> getNoticesByRevision(@Arg(value = "revision") int revision) {
		final NoticesDao dao = RestoServiceLocator.get(NoticesDao.class);
		return dao.getNoticesByRevision(revision);
	}
	
	@Op
	public static void saveOrUpdateNotices(@Arg(value = "notices") @NotNull Collection<Notice> notices) {
		// Each notice is merged and saved on its own; an empty collection does nothing.
		for (Notice notice : notices) {
			notice.mergeSaveOrUpdate();
		}
	}
	
}
