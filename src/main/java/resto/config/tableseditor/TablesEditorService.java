/*
 * Remote operations registered under the name tableseditor manage section layouts: binding a
 * layout to a section, building one from a section's tables, and copying, renaming, resizing and
 * deleting layouts. They also store rendered and object images. Each operation loads entities
 * through the EntityManager, brackets changes with updating() and update() (or calls save() for
 * new entities), and stamps the date and terminal user. Several operations then fire a SetupEvents
 * notification. setSectionImage and setSectionObjects do image storage and the schema update as
 * separate steps.
 */
package resto.config.tableseditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.event.SetupEvents;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "tableseditor")
public class TablesEditorService {

    /**
     * Служб для установки привязки текущей секции к новой схеме.
     */
    @Op
    public static void setSectionSchema(@Arg("sectionID") Guid sectionID,
                                        @Arg("schemaID") Guid schemaID) {
        // The schema is looked up with get, while the section uses getStrict. Any other section
        // holding this schema is unlinked first, so afterwards the schema is bound only to this
        // section. If schema is null, equals never matches, no other section changes, and this
        // section's link is cleared.
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).get(RestaurantSectionSchema.class, schemaID);
        final RestaurantSection section =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSection.class, sectionID);
        section.updating();
        for (RestaurantSection sec : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            if ((sec.getSectionSchema() != null) && (sec.getSectionSchema().equals(schema))) {
                sec.updating();
                sec.setSectionSchema(null);
                sec.update();
            }
        }
        section.setSectionSchema(schema);
        section.update();
    }

    @Op
    public static Guid createSchema(@Arg("name") String name,
                                    @Arg("sectionID") Guid sectionID) {
        // Places the section's tables, sorted by number, as 80x80 rectangles at angle 0 in columns
        // starting at (10,10). y grows by 90 and wraps to 10, with x growing by 90, once y reaches
        // height minus 80. With the default height of 550 the limit is 470, so a column holds y =
        // 10, 100, 190, 280, 370, 460, and the seventh table starts at (100,10).
        final Guid id = Guid.next();
        final RestaurantSection section =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSection.class, sectionID);
        final RestaurantSectionSchema scheme = new RestaurantSectionSchema(id, name, section);
        scheme.setModificationDate(new Date());
        scheme.setModifier(TerminalSessionImpl.getUserSafe());
        int x = 10;
        int y = 10;
        List<Table> tables = new ArrayList<Table>();
        tables.addAll(section.getTables());
        Collections.sort(tables, TableNumberComparator.INSTANCE);
        for (Table table : tables) {
            // The z order is the number of objects already placed times 100 plus 5, giving 5, 105,
            // 205 and so on for a new schema.
            RestaurantSectionTable newTable = new RestaurantSectionTable(x, y, scheme.getObjects().size() * 100 + 5, 0,
                    RestaurantSectionTable.INITIAL_SIZE, RestaurantSectionTable.INITIAL_SIZE, TableType.RECTANGLE);
            newTable.setTable(table);
            scheme.getObjects().add(newTable);
            y += RestaurantSectionTable.INITIAL_SIZE + 10;
            if (y >= scheme.getHeight() - RestaurantSectionTable.INITIAL_SIZE) {
                y = 10;
                x += RestaurantSectionTable.INITIAL_SIZE + 10;
            }
        }
        // Saved only once all objects are in place, and then the creation event is fired with the
        // finished schema.
        scheme.save();
        SetupEvents.fireSchemaCreated(scheme);
        return id;
    }

    @Op
    public static void deleteSchema(@Arg("id") Guid id) {
        // If the owning section points at this schema, that link is cleared first. The schema is
        // then only marked deleted and updated rather than removed, and the deletion event still
        // carries it.
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        RestaurantSection section = schema.getSection();
        schema.updating();
        if (schema.equals(section.getSectionSchema())) {
            section.updating();
            section.setSectionSchema(null);
            section.update();
        }
        schema.markDeleted();
        schema.update();
        SetupEvents.fireSchemaDeleted(schema);
    }

    @Op
    public static Guid createSchemaCopy(@Arg("id") Guid id, @Arg("name") String name) {
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        final Guid newId = Guid.next();
        // deepClone with the new id produces the copy, which gets the given local name and a fresh
        // date and user before it is saved as a new entity.
        final RestaurantSectionSchema schemaNew = (RestaurantSectionSchema) schema.deepClone(newId);
        schemaNew.setNameLocal(name);
        schemaNew.setModificationDate(new Date());
        schemaNew.setModifier(TerminalSessionImpl.getUserSafe());
        schemaNew.save();
        SetupEvents.fireSchemaCreated(schemaNew);
        return newId;
    }

    @Op
    public static void setSectionName(@Arg("schemaID") Guid id,
                                      @Arg("name") String name) {
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        // Changes the schema's own local name and stamps it.
        schema.updating();
        schema.setNameLocal(name);
        schema.setModificationDate(new Date());
        schema.setModifier(TerminalSessionImpl.getUserSafe());
        schema.update();
        SetupEvents.fireSchemaUpdated(schema);
    }

    @Op
    public static void setSectionSize(@Arg("schemaID") Guid id,
                                      @Arg("width") int width,
                                      @Arg("height") int height) {
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        // Writes the canvas width and height exactly as given, with no range check, and then
        // stamps and publishes the change.
        schema.updating();
        schema.setWidth(width);
        schema.setHeight(height);
        schema.setModificationDate(new Date());
        schema.setModifier(TerminalSessionImpl.getUserSafe());
        schema.update();
        SetupEvents.fireSchemaUpdated(schema);
    }

    /**
     * Возвращает изображение в виде base64-строки или пустую строку, если изображения нет.
     * Используется в iikoWeb
     */
    @Deprecated
    @IgnoreUsageCheck("Используется в iikoWeb")
    @Op
    @UsesDB(requiresSync = false)
    public static String getSectionObjectImage(@Arg("imageID") Guid id) {
        final String image = ImageService.loadImageAsBase64(id);
        return image == null ? "" : image;
    }

    @Op
    @NotTransacted
    public static void setSectionImage(@Arg("schemaID") Guid id, @Arg("data") final String data) {
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);

        // сохраняем изображение
        final Guid imageId = schema.getRenderedImage() != null ? schema.getRenderedImage().getImageId() : Guid.next();
        // Reuses the current rendered image id when one exists, so the stored image is updated in
        // place; otherwise a new id is allocated. The save runs through execAndUpdateRevision with
        // a source label naming the schema and its section.
        HibernateSession.execAndUpdateRevision(() -> {
            String source = String.format("%s[%s].renderedImageId for section %s[%s]",
                    RestaurantSectionSchema.class.getSimpleName(), schema.getId(),
                    RestaurantSection.class.getSimpleName(), schema.getSection().getId());
            ImageService.saveOrUpdateImage(new SavedImageRequest(imageId, data, source));
        });
        // принудительно запускаем синхронизацию с БД
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // обновляем схему
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // The database flush before this transaction pushes the saved image out first, so the
            // schema switches to the new SavedImageInfo only afterwards. Here the modifier is set
            // before updating(), unlike in the other operations.
            schema.setModifier(TerminalSessionImpl.getUserSafe());
            schema.updating();
            schema.setRenderedImage(new SavedImageInfo(imageId));
            schema.setModificationDate(new Date());
            schema.update();
        });
    }

    /**
     * Записывает изображение объекта (Base64-данные файла) в БД.
     * Используется в iikoWeb
     */
    @Deprecated
    @IgnoreUsageCheck("Используется в iikoWeb")
    @Op
    @UsesDB(write = true)
    public static void setSectionObjectImage(@Arg("imageID") Guid id, @Arg("data") String data) {
        // Stores the Base64 data under the caller's id with a fixed source label and touches no
        // schema.
        ImageService.saveOrUpdateImage(new SavedImageRequest(id, data, "unknown image from TablesEditorService.setSectionObjectImage"));
    }

    @Op
    public static void setSectionObjects(@Arg("schemaID") Guid id, @Arg("objects") Set<RestaurantSectionObject> objects) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final RestaurantSectionSchema schema = em.getStrict(RestaurantSectionSchema.class, id);

        // составляем список изображений на удаление
        final List<Guid> oldImageIdsToDelete = new ArrayList<>();
        // First collects, inside a transaction, the image ids of the current image objects that
        // have an image. It then deletes those images outside any transaction, before the new set
        // is applied.
        em.runTransacted(() -> {
            for (RestaurantSectionObject object : schema.getObjects()) {
                if (object instanceof RestaurantSectionImage) {
                    final RestaurantSectionImage image = (RestaurantSectionImage) object;
                    if (image.getImage() != null) {
                        oldImageIdsToDelete.add(image.getImage().getImageId());
                    }
                }
            }
        });

        // удаляем старые изображения
        oldImageIdsToDelete.forEach(ImageService::deleteImage);

        // обновляем схему
        em.runTransacted(() -> {
            // The incoming set replaces the old one as it is, and the update event fires inside
            // this transaction, unlike in the other operations.
            schema.updating();
            schema.setModifier(TerminalSessionImpl.getUserSafe());
            schema.setObjects(objects);
            schema.setModificationDate(new Date());
            schema.update();
            SetupEvents.fireSchemaUpdated(schema);
        });
    }
}
