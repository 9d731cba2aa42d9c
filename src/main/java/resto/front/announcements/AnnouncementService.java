/*
 * Publishes the remote "announcements" service. Every operation works on the full list of
 * Announcement entities from one shared EntityManager, and each read hands that list to
 * AnnouncementHelper.filterAnnouncements, which filters in memory and sorts by display order. The
 * front and office reads fix the filter to announcements active now, not deleted and flagged for
 * their interface. The two office management operations first require CAN_EDIT_ANNOUNCEMENTS, then
 * either return a caller-defined selection or save a batch after a size check.
 */
package resto.front.announcements;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;

/**
 * Announcements service to get announcements for the front and the office interface.
 *
 * 'getAnnouncementsFront' is published with 'VisibleForFront.ImpersonationMode.REQUIRED'.
 */
@RemoteService(name = "announcements")
public class AnnouncementService {

    /**
     * Fetched once when the class is initialised, so the service locator must already provide an
     * EntityManager by then.
     */
    private static EntityManager em = RestoServiceLocator.get(EntityManager.class);

    /**
     * Service usable when impersonating a user.<br>
     * Used by the front
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static List<Announcement> getAnnouncementsFront(@Arg("user") @NotNull User user) {
        // Both dates are the current time, so only announcements active now pass; the front flag
        // must be true, the office flag is ignored, and departments are checked only through the
        // user's own departments.
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class), user, null, new Date(), new Date(), true,
                null, false, false, -1
        );
    }

    /**
     * Service usable by the terminal itself.<br>
     * Used by the office interface
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static List<Announcement> getAnnouncementsOffice() {
        // If the session user comes back null, the filter skips every user visibility check.
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class), TerminalSessionImpl.getUserSafe(), null, new Date(), new Date(), null,
                true, false, false, -1
        );
    }

    // ==============================================================
    //                      Services for office
    // ==============================================================

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static List<Announcement> getAllAnnouncements(
            @Arg("user") @Nullable User user,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo,
            @Arg("visibleInFront") @Nullable Boolean visibleInFront,
            @Arg("visibleInOffice") @Nullable Boolean visibleInOffice,
            @Arg("includeDeleted") boolean includeDeleted,
            @Arg("includeExpired") boolean includeExpired
    ) {
        // The permission check runs before any announcements are read.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ANNOUNCEMENTS);
        // Revision -1 turns off the revision filter; includeExpired bypasses the date window
        // entirely.
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class),
                user,
                departments,
                dateFrom,
                dateTo,
                visibleInFront,
                visibleInOffice,
                includeDeleted,
                includeExpired,
                -1
        );
    }

    @Op(waitFlush = false)
    public static void saveOrUpdateAnnouncements(@Arg("announcements") @NotNull Collection<Announcement> announcements) {
        // Checked once for the whole batch rather than per announcement.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ANNOUNCEMENTS);
        for (Announcement announcement : announcements) {
            // The UTF-8 byte length is limited by the saved-image size setting, e.g. 1 MB allows
            // 1,048,576 bytes; a failing announcement throws after earlier ones in the collection
            // were already passed to mergeSaveOrUpdate.
            AnnouncementHelper.checkFormattedTextSize(announcement);
            em.mergeSaveOrUpdate(announcement);
        }
    }
}
