/*
 * Keeps the checksum store in SavedImageDao in step with SavedImage changes. initialize registers
 * the listener with EntityManager, and only then do events arrive. Creation and completed updates
 * store the checksum; a pending update and a deletion remove it by id, so during an update the old
 * checksum is dropped before the new one is stored.
 */
package resto.back.images;

import org.jetbrains.annotations.NotNull;

import resto.back.images.dao.SavedImageDao;
import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

/**
 * Слушатель операций над savedImage
 */
public class SavedImageListener implements ObjectEventListener<SavedImage>, ServerComponent
{

    @NotNull
    private final EntityManager em;

    public SavedImageListener( @NotNull EntityManager em )
    {
        this.em = em;
    }

    @Override
    public void initialize() {
        em.addListener(SavedImage.class, this);
    }

    @Override
    public void onCreated(SavedImage entity) {
        addImage(entity);
    }

    @Override
    public void onUpdating(SavedImage entity) {
        // Runs before the change is applied, so the stale checksum is gone before onUpdated stores
        // the new one.
        removeImage(entity);
    }

    @Override
    public void onUpdated(SavedImage entity) {
        addImage(entity);
    }

    @Override
    public void onDeleted(SavedImage entity) {
        removeImage(entity);
    }

    private void addImage(SavedImage entity) {
        RestoServiceLocator.get(SavedImageDao.class).putCheckSum(entity);
    }

    private void removeImage(SavedImage entity) {
        // Removal needs only the id, not the image data.
        RestoServiceLocator.get(SavedImageDao.class).removeCheckSum(entity.getId());
    }
}
