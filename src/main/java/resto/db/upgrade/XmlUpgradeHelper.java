package resto.db.upgrade;

import com.google.common.base.Function;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.classic.Session;

import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.metadata.ClassesRegistry;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательные методы для перегенерации xml для PersistentEntity.
 */
@Deprecated
public abstract class XmlUpgradeHelper // NO_UCD
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Перегенерирует XML для всех объектов (как новый, дефолтно), увеличивает ревизию.
     */
    public static void reserializeEntitiesXml() //NO_UCD
    {
        // Must run inside an executor context; the check comes before any entity is loaded.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads every persisted entity at once, so memory use grows with the whole table.
        Collection<PersistedEntity> entities = em.getAll(PersistedEntity.class);
        LOG.warn(String.format("Reserializing all entities xml: %d", entities.size()));
        // Only the revision is bumped per entity; this loop writes nothing else itself.
        for (PersistedEntity entity: entities) {
            entity.bumpRevision();
        }
    }


    /**
     * Обновляет поля xml для всех объектов в базе.
     *
     * @param cls         класс обрабатываемых сущностей.
     * @param xmlUpdater функция обработки строки xml, преобразует существующую xml-строку в новую, или null
     */
    public static void upgradeEntitiesXml(Class<? extends PersistedEntity> cls,
                                          Function<EntityRecord, String> xmlUpdater) //NO_UCD
    {
        // Defaults to no per-record flush, so updates stay pending in the session until the caller
        // flushes.
        upgradeEntitiesXml(cls, xmlUpdater, false);
    }

    /**
    * Обновляет поля xml для всех объектов в базе.
    *
    * @param cls         класс обрабатываемых сущностей.
    * @param xmlUpdater  функция обработки строки xml, преобразует существующую xml-строку в новую, если вернет null - xml не поменяется
    * @param flushEveryRecord - выполнять ли flush() и clear() после каждого обрабатываемого объекта.
    **/
    public static void upgradeEntitiesXml(Class<? extends PersistedEntity> cls,
                                          Function<EntityRecord, String> xmlUpdater, boolean flushEveryRecord) //NO_UCD
    {
        // The class is widened to every subclass name the registry knows, and it fails if there
        // are none.
        loadEntitiesXml(cls, new XmlUpdaterResultProcessor(xmlUpdater, flushEveryRecord));
    }

    /**
     * То же, что и {@link #upgradeEntitiesXml(Class, com.google.common.base.Function)}, но указываем класс не через
     * java-класс, а через имя класса.
     *
     * @param cls         имя класс обрабатываемых сущностей.
     * @param xmlUpdater  функция обработки строки xml, преобразует существующую xml-строку в новую, или null, если xml не
     *                    поменяется
     */
    public static void upgradeEntitiesXml(String cls,
                                          Function<EntityRecord, String> xmlUpdater) //NO_UCD
    {
        upgradeEntitiesXml(cls, xmlUpdater, false);
    }

    /**
     * То же, что и {@link #upgradeEntitiesXml(Class, com.google.common.base.Function)}, но указываем класс не через
     * java-класс, а через имя класса.
     *
     * @param cls         имя класс обрабатываемых сущностей.
     * @param xmlUpdater  функция обработки строки xml, преобразует существующую xml-строку в новую, или null, если xml не
     *                    поменяется
     * @param flushEveryRecord - выполнять ли flush() и clear() после каждого обрабатываемого объекта.
     */
    public static void upgradeEntitiesXml(String cls,
                                          Function<EntityRecord, String> xmlUpdater, boolean flushEveryRecord) //NO_UCD
    {
        // Matches exactly this one type name; subclasses are not added as in the Class variant.
        loadEntitiesXml(Collections.singleton(cls), new XmlUpdaterResultProcessor(xmlUpdater, flushEveryRecord));
    }

    /**
     * Applies the updater to each record and writes back only when it yields a new, different XML
     * string.
     */
    private static class XmlUpdaterResultProcessor implements ResultProcessor<EntityRecord>
    {
        Function<EntityRecord, String> xmlUpdater;
        boolean flushEveryRecord;

        private XmlUpdaterResultProcessor(Function<EntityRecord, String> xmlUpdater, boolean flushEveryRecord)
        {
            this.xmlUpdater = xmlUpdater;
            this.flushEveryRecord = flushEveryRecord;
        }

        @Override
        public void process(EntityRecord e)
        {
            Session session = HibernateSession.get();
            // The updater is called on every record, so it must not be null; a null reference
            // throws NullPointerException here.
            String newXml = xmlUpdater.apply(e);
            // A null result or one equal to the stored XML leaves the record untouched and issues
            // no update.
            if (newXml != null && !newXml.equals(e.getXml())) {
                e.setXml(newXml);
                // update() also reattaches a record detached by an earlier clear(), so later
                // records still get written after a per-record flush.
                session.update(e);
                // Flush must come before clear: Hibernate's clear() cancels pending updates, so
                // the reverse order would lose this change.
                if (flushEveryRecord) {
                    session.flush();
                    session.clear();
                }
            }
        }
    }

    /**
     * Any registered subclass name counts; an empty result throws instead of doing nothing.
     */
    public static void loadEntitiesXml(Class<? extends PersistedEntity> cls, ResultProcessor<EntityRecord> resultProcessor)
    {
        final ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
        Set<String> classNames = registry.getSubclassesNames(cls);
        if (classNames.isEmpty()) {
            throw RestoException.format("No classes found derived from %s", cls);
        }
        loadEntitiesXml(classNames, resultProcessor);
    }

    /**
     * Вспомогательный метод, который может быть полезен для отладки и прочей разовой обработки xml для записей таблицы Entity.
     * Записи ищутся по классу и обрабатываются соответствующей функцией.
     *
     * @param classNames
     * @param resultProcessor
     */
    public static void loadEntitiesXml(Collection<String> classNames, ResultProcessor<EntityRecord> resultProcessor)
    {
        // An empty collection is rejected with an exception rather than matching no records.
        if (classNames.isEmpty()) {
            throw RestoException.format("Empty collection");
        }
        // The lambda queries by the class-name part it is given; all records end up in one list
        // that is fully loaded before any is processed.
        List<EntityRecord> records = PropertyUtil.split1(classNames,
                classNamesPart -> HibernateSession.get().createCriteria(EntityRecord.class)
                        .add(EntityRecord.TYPE.isIn(classNamesPart))
                        .list());

        // Processing starts only after every query has finished, so the processor may flush or
        // clear the session without disturbing the loading.
        for (EntityRecord record : records) {
            resultProcessor.process(record);
        }
    }

    /**
     * Обновляет xml сущности по id по документу (переводит в строку)
     *
     * @param id    идентификатор сущности
     * @param doc   документ с новым содержимым xml
     * @throws java.io.IOException
     */
    public static void updateEntityXmlByDocument(Guid id, Document doc) throws IOException
    {
        // overwrite entity's xml
        final String updateQuery =
                "update entity set xml = ? where id = ?";

        // Compact output with no declaration or encoding, so the stored string starts directly
        // with the root element.
        final OutputFormat format = OutputFormat.createCompactFormat();
        format.setOmitEncoding(true);
        format.setSuppressDeclaration(true);
        final StringPrintWriter wr = new StringPrintWriter();
        final XMLWriter writer = new XMLWriter(wr, format);
        writer.write(doc);

        // Plain JDBC on the Hibernate connection: EntityRecords already loaded in the session do
        // not see the new XML.
        DBUtil.prepareAndExecute(HibernateSession.getJDBCConnection(),
                updateQuery,
                wr.toString(),
                id);
    }


}
