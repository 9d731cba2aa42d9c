package resto.front.announcements;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.TypedCriteria;
import resto.front.Role;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Announcement helper class with business rules
 */
public class AnnouncementHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Loads announcements by date interval.
     * Returned items period intersects [dateFrom, dateTo] interval.
     */
    @UsesDB
    public static Collection<Announcement> loadAllByDate(@Nullable Date dateFrom, @Nullable Date dateTo) {
        TypedCriteria<Announcement> criteria = TypedCriteria.forClass(Announcement.class);
        if (dateTo != null) {
            // Stretching dateTo to the end of its day keeps announcements that start later on that
            // same day. For example, dateTo at 09:00 still matches a start at 18:00.
            criteria.add(Announcement.DATE_FROM.lessOrEquals(DateUtils.toEndOfTheDay(dateTo)));
        }

        if (dateFrom != null) {
            // A null DATE_TO means the announcement never ends, so it always passes the lower
            // bound. dateFrom is moved to the start of its day so periods ending earlier that day
            // still match.
            criteria.add(Restrictions.or(
                            Announcement.DATE_TO.isNull(),
                            Announcement.DATE_TO.greaterOrEquals(DateUtils.toStartOfTheDay(dateFrom))
                    )
            );
        }

        return criteria.list();
    }

    /**
     * Method for announcements filtering by various conditions.
     *
     * @param announcementsAll   list announcements to filter
     * @param user               filter by visibility for user (optional)
     * @param departments        filter by visibility for departments (optional)
     * @param dateFrom           include announcements "active" since date (required)
     * @param dateTo             include announcements "active" till date (required)
     * @param showInFront        select announcements marked isVisibleInFront (optional)
     * @param showInOffice       select announcements marked isVisibleInOffice (optional)
     * @param includeDeleted     include deleted announcements into selection
     * @param includeExpired     include expired announcements into selection
     * @param revision           wide filter: selects announcements with revision not less than this number (-1 disables it)
     * @return Filtered announcements list
     */
    public static List<Announcement> filterAnnouncements(@NotNull Collection<Announcement> announcementsAll,
                                                         @Nullable User user,
                                                         @Nullable Set<DepartmentEntity> departments,
                                                         @NotNull Date dateFrom,
                                                         @NotNull Date dateTo,
                                                         @Nullable Boolean showInFront,
                                                         @Nullable Boolean showInOffice, boolean includeDeleted, boolean includeExpired, int revision) {
        List<Announcement> announcementsChosen = new ArrayList<Announcement>(
                Collections2.filter(
                    announcementsAll,
                    announcement -> {
                        boolean r = true;

                        r &= includeDeleted || !announcement.isDeleted();
                        // Without includeExpired, an announcement is kept only if its period
                        // touches [dateFrom, dateTo], with both ends inclusive.
                        r &= includeExpired || isActiveOnceInInterval(announcement, dateFrom, dateTo);
                        r &= showInFront == null || announcement.getProperties().isVisibleInFront() == showInFront;
                        r &= showInOffice == null || announcement.getProperties().isVisibleInOffice() == showInOffice;

                        // A null user skips the role and user-list checks and also the department
                        // check done through the user.
                        r &= user == null || isVisibleFor(announcement, user);
                        // This check is separate from the user's own departments, so when both are
                        // given an announcement must pass both.
                        r &= departments == null || checkDepartmentVisibility(announcement, departments);
                        // The value -1 turns the revision filter off; any other value keeps
                        // revisions equal to or above it.
                        r &= revision == -1 || announcement.getRevision() >= revision;

                        return r;
                    }
                )
        );
        // The order is fixed by Announcement.DISPLAY_ORDER after filtering, so callers get it
        // sorted no matter how the input collection was ordered.
        announcementsChosen.sort(Announcement.DISPLAY_ORDER);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("AnnouncementHelper.filterAnnouncements(%s, %s, %s, %s, %s, %s, %s) returned %d of %d cached announcements",
                    user, dateFrom, dateTo, showInFront, showInOffice, includeDeleted, includeExpired, announcementsChosen.size(), announcementsAll.size()));
        }
        return announcementsChosen;
    }

    /**
     * Check announcement's activity period.
     */
    public static boolean isActiveAt(@NotNull Announcement announcement, @NotNull Date date) {
        // A single instant is treated as the degenerate interval [date, date].
        return isActiveOnceInInterval(announcement, date, date);
    }

    /**
     * Check announcement's activity period.
     *
     * @return true if the announcement is active at least once within [targetDateFrom, targetDateTo]
     */
    public static boolean isActiveOnceInInterval(@NotNull Announcement announcement, @NotNull Date targetDateFrom, @NotNull Date targetDateTo) {
        // Both bounds are inclusive. A null end date means the announcement has no end. Unlike
        // loadAllByDate, nothing is rounded to whole days here.
        return
                DateUtils.isBeforeOrEqual(announcement.getDateFrom(), targetDateTo) &&
                        (
                                announcement.getDateTo() == null ||
                                        DateUtils.isAfterOrEqual(announcement.getDateTo(), targetDateFrom)
                        );
    }

    /**
     * Checks if the announcement is filed to be visible for the chosen user.
     * If at least one of the preferences is not matched, the method returns false.
     *
     * NULL in user properties in any case "fits" announcement specifications.
     *
     * @return true if user should see it given user's departments, roles and users list
     */
    public static boolean isVisibleFor(@NotNull Announcement announcement, @NotNull User user) {
        return checkDepartmentVisibility(announcement, user) && checkUserListedVisibility(announcement, user);
    }

    /**
     * Check if announcement departments permissions intersects user departments.
     *
     * @return true if user should see it given user's departments
     */
    private static boolean checkDepartmentVisibility(@NotNull Announcement announcement, @NotNull User user) {
        // Empty announcement permissions means "for all"
        // Empty user departments means "all"

        if (user.getAssignedToDepartments() == null || user.getResponsibilityDepartments() == null) {
            return true;
        } else {
            Set<DepartmentEntity> userDepartments =
                    Sets.union(user.getAssignedToDepartments(), user.getResponsibilityDepartments());
            return checkDepartmentVisibility(announcement, userDepartments);
        }
    }

    /**
     * Check if announcement departments permissions intersects user departments.
     *
     * @return true if user should see it given user's departments
     */
    private static boolean checkDepartmentVisibility(@NotNull Announcement announcement, @NotNull Set<DepartmentEntity> departments) {
        // Empty announcement permissions means "for all"
        return announcement.getProperties().getDepartments() == null
                || Sets.intersection(announcement.getProperties().getDepartments(), departments).size() != 0;
    }

    /**
     * Check if announcement roles permissions intersects user roles.
     *
     * @return true if user should see it given user's roles and users
     */
    private static boolean checkUserListedVisibility(@NotNull Announcement announcement, @NotNull User user) {
        // Empty announcement permissions means "for all"
        if (announcement.getProperties().getRoles() == null || announcement.getProperties().getUsers() == null) {
            return true;
        } else if (announcement.getProperties().getUsers().contains(user)) {
            return true;
        } else {
            // The main role is added because it is not assumed to be in getRoles(). A copy is used
            // so the user's own set is not changed.
            Set<Role> allUserRoles = new HashSet<>(user.getRoles());
            allUserRoles.add(user.getMainRole());
            return Sets.intersection(announcement.getProperties().getRoles(), allUserRoles).size() != 0;
        }
    }

    /**
     * Throws a displayable error when the UTF-8 byte size of the formatted text is over the
     * configured image limit. For example, a limit of 2 MB gives 2 * 1024 * 1024 = 2097152 bytes.
     */
    public static void checkFormattedTextSize(@NotNull Announcement announcement) {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        try {
            int length = announcement.getTextFormatted().getBytes("UTF-8").length;

            int maxSizeMb = properties.getSavedImageMaxSizeMb();
            // This is int arithmetic, so limits of 2048 MB or more overflow.
            int maxSizeBytes = maxSizeMb * 1024 * 1024;
            if (length > maxSizeBytes) {
                throw DisplayableException.message(
                        RestoServerErrors.Announcement_text_max_size_exceeded,
                        maxSizeMb, (double) length / (1024 * 1024)
                ).format(
                        "Announcement max size exceeded! Max size is %d bytes and this image is %d bytes",
                        maxSizeBytes, length
                );
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only converts
            // the checked exception.
            throw RestoException.rethrow(e);
        }
    }

}
