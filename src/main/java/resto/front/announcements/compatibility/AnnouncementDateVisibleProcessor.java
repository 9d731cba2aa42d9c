/*
 * Keeps the locally stored dateVisible setting when a replicated announcement is saved over an
 * existing one. Before saving, it loads the stored announcement by id through the injected
 * EntityManager, copies its dateVisible into the incoming properties, and merges the result.
 */
package resto.front.announcements.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.announcements.Announcement;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class AnnouncementDateVisibleProcessor extends AbstractDataProcessor<Announcement> {
    private EntityManager em;

    public AnnouncementDateVisibleProcessor(EntityManager em) {
        super(Announcement.class);
        this.em = em;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Announcement announcement, ReplicationContext replicationContext) {
        // If no announcement is stored under this id, the incoming dateVisible is kept and nothing
        // is merged.
        final Announcement oldAnnouncement = em.get(Announcement.class, announcement.getId());
        if (oldAnnouncement != null) {
            announcement.getProperties().setDateVisible(oldAnnouncement.getProperties().isDateVisible());
            em.merge(announcement);
        }
    }

    @Override
    public String getChangeId() {
        return "AnnouncementDateVisibleProcessor";
    }
}
