/*
 * Stores binary blobs as DataItem rows and exposes them remotely as the "storage" service, sending
 * bytes out as Base64 strings and decoding them on the way in. The uri-based operations find the
 * item by its uri first, while the id-based ones use the primary key and throw when nothing
 * matches. The info loaders read only metadata columns, so their results carry no data. Every
 * write builds a new DataItem, merges it into the current Hibernate session and flushes at once.
 */
package resto.back.storage;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.Base64Encoder;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "storage")
public class BinaryStorageService {
    public static final RestoLogger LOG = RestoLogger.getLogger(BinaryStorageService.class);

    /**
     * Projects only the id and takes the first row, so a uri shared by several items yields just
     * one of their ids; returns null when nothing matches.
     */
    @Nullable
    private static Guid getDataItemId(String uri) {
        @SuppressWarnings("unchecked") final List<Guid> list = HibernateSession.get()
                .createCriteria(DataItem.class)
                .add(DataItem.URI.isEqualTo(uri))
                .setProjection(Entity.ID.value())
                .setMaxResults(1)
                .list();
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Selects the id, the uri and the four audit columns without the binary column, so the item
     * built here keeps null data.
     */
    @Nullable
    private static DataItem getDataInfo(Criterion criterion) {
        @SuppressWarnings("unchecked") final List<Object[]> list = HibernateSession.get()
                .createCriteria(DataItem.class)
                .add(criterion)
                .setProjection(Projections.projectionList()
                        .add(Entity.ID.value())
                        .add(DataItem.URI.value())
                        .add(DataItem.DATE_CREATED.value())
                        .add(DataItem.USER_CREATED.value())
                        .add(DataItem.DATE_MODIFIED.value())
                        .add(DataItem.USER_MODIFIED.value())
                ).setMaxResults(1)
                .list();
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Array positions follow the projection order above: 0 id, 1 uri, 2 and 3 created date and
        // user, 4 and 5 modified date and user.
        final Object[] values = list.get(0);
        final DataItem item = new DataItem((Guid) values[0], (String) values[1], null);
        item.setCreatedInfo(new OperationInfo((Date) values[2], (User) values[3]));
        item.setModifiedInfo(new OperationInfo((Date) values[4], (User) values[5]));
        return item;
    }

    @Nullable
    private static DataItem getDataInfo(String uri) {
        return getDataInfo(DataItem.URI.isEqualTo(uri));
    }

    @Nullable
    private static DataItem getDataInfo(Guid id) {
        return getDataInfo(Entity.ID.isEqualTo(id));
    }

    /**
     * Null data, as from the metadata-only loaders, gives a DTO with null data instead of an
     * encoded string.
     */
    private static DataItemDTO convertToStorageDataItem(DataItem dataItem) {
        String dataString = null;
        if (dataItem.getData() != null) {
            dataString = Base64Encoder.bytesToBase64String(dataItem.getData());
        }
        DataItemDTO dataItemDTO = new DataItemDTO(dataItem.getId(), dataItem.getUri(), dataString);
        dataItemDTO.setCreatedInfo(dataItem.getCreatedInfo());
        dataItemDTO.setModifiedInfo(dataItem.getModifiedInfo());
        return dataItemDTO;
    }

    private static void insert(Guid id, String uri, String data) {
        insertOrUpdate(id, uri, TerminalSessionImpl.getOperationInfo(), data);
    }

    /**
     * Serves both inserts and updates, because merge inserts an unknown id and overwrites an
     * existing row. Modified info always comes from the current terminal session, while the caller
     * supplies created info so that an update can keep the original.
     */
    private static void insertOrUpdate(Guid id, String uri, OperationInfo createdInfo, String data) {
        DataItem dataItem = new DataItem(id, uri, Base64Encoder.base64StringToBytes(data));
        dataItem.setCreatedInfo(createdInfo);
        dataItem.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        HibernateSession.get().merge(dataItem);
        // Sends the SQL now, so a database failure surfaces inside this call.
        HibernateSession.get().flush();
    }

    @Op
    @UsesDB
    @Nullable
    public static DataItemDTO load(@Arg("uri") String uri) {
        final DataItem dataItem = TypedCriteria.forClass(DataItem.class).add(DataItem.URI.isEqualTo(uri)).uniqueResult();
        if (dataItem == null) {
            return null;
        }
        return convertToStorageDataItem(dataItem);
    }

    /**
     * Like load but by primary key, and a missing item is an error here rather than a null result.
     */
    @UsesDB
    public static DataItemDTO loadById(Guid id) {
        final DataItem dataItem = HibernateUtil.getById(DataItem.class, id);
        if (dataItem == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        return convertToStorageDataItem(dataItem);
    }

    @Op
    @UsesDB
    @Nullable
    public static DataItemDTO loadInfo(@Arg("uri") String uri) {
        DataItem dataItem = getDataInfo(uri);
        if (dataItem == null) {
            return null;
        }
        return convertToStorageDataItem(dataItem);
    }

    @UsesDB
    public static DataItemDTO loadInfoById(@Arg("id") Guid id) {
        DataItem dataItem = getDataInfo(id);
        if (dataItem == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        return convertToStorageDataItem(dataItem);
    }

    @Op
    @UsesDB(write = true)
    public static Guid save(@Arg("uri") String uri, @Arg("data") String data) {
        final Guid id;
        // Null, empty and whitespace-only uris all fail this check. For example "  " skips the
        // lookup and is stored as a null uri, so every such save creates a new item.
        if (StringUtils.hasText(uri)) {
            final Guid existingDataItemId = getDataItemId(uri);
            if (existingDataItemId != null) {
                id = existingDataItemId;
                // An existing uri is rewritten in place under the same id, so two saves to "a"
                // return the same id.
                update(id, data);
                return id;
            }
        } else {
            uri = null;
        }
        id = Guid.next();
        insert(id, uri, data);
        return id;
    }

    /**
     * Reads only metadata to get the stored uri and created info, then rewrites the row, so only
     * the data and the modified info change.
     */
    @UsesDB(write = true)
    public static void update(Guid id, String data) {
        final DataItem dataItem = getDataInfo(id);
        if (dataItem == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        insertOrUpdate(id, dataItem.getUri(), dataItem.getCreatedInfo(), data);
    }

    @Op
    @UsesDB(write = true)
    public static void delete(@Arg("uri") String uri) {
        // An unknown uri is ignored without error.
        final Guid id = getDataItemId(uri);
        if (id != null) {
            deleteById(id);
        }
    }

    @UsesDB(write = true)
    public static void deleteById(Guid id) {
        HibernateUtil.deleteById(DataItem.class, id, false);
    }
}
