/*
 * Builds the Hibernate configuration once, in the constructor: dialect from the server's database
 * vendor, connection URL, column naming, fetch depth, interceptor, and every registry class
 * annotated as a JPA entity, then the mappings and the foreign key helper. The session factory is
 * built from that configuration on first request and then reused. generateUpdateScript compares
 * the mappings with a live connection's schema and returns Hibernate's update statements, each
 * tagged with its table, followed by index statements from IndexesHelper. IndexesHelper is given
 * this class's table map and fill factor groups.
 */
package resto.db.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.ImmutableSet;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.DefaultComponentSafeNamingStrategy;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.Mappings;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.TableIndexes;
import resto.db.hibernate.dialect.DbDialect;
import resto.db.metadata.ClassesRegistry;
import resto.db.metadata.ForeignKeysHelper;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.IndexesHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Конфигурация Hibernate: классы сущностей из {@link ClassesRegistry}, диалект и соединение из
 * настроек сервера. Строит фабрику сессий и операторы обновления схемы БД.
 */
public class HibernateConfiguration {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Ключевые слова SQL, которые встречаются среди имён полей сущностей. */
    public static final Set<String> SQL_KEYWORDS = ImmutableSet.of("group", "order", "user", "end");

    /**
     * Captures the name after "table" or "on" in a DDL statement, brackets and quotes included;
     * "alter table [Orders] add x int" gives "[Orders]", which is cleaned to "Orders" below.
     */
    private static final Pattern TABLE_IN_DDL = Pattern.compile("(?i)\\b(?:table|on)\\s+([\\w\\[\\]\"]+)");

    private final Configuration configuration;
    private final Dialect dialect;
    private final ForeignKeysHelper foreignKeysHelper;
    /**
     * Set once, under the instance lock, in getSessionFactory.
     */
    private SessionFactory sessionFactory;

    public HibernateConfiguration(ClassesRegistry classesRegistry, QueryRewriter queryRewriter) {
        // The dialect decides both the SQL that sessions generate and the schema update
        // statements.
        dialect = DbDialect.forVendor(RestoServiceLocator.get(RestoProperties.class).getDbVendor());
        configuration = new Configuration();
        configuration.setProperty(Environment.DIALECT, dialect.getClass().getName());
        configuration.setProperty(Environment.URL, SQLServerConnectionProperties.getInstance().getUserConnectionUrl());
        // Колонки встроенных частей получают префикс поля (from_account, to_account), как ждут @Sparse и SQL сервера;
        // колонки с именами ключевых слов SQL (group, user) берутся в кавычки.
        configuration.setNamingStrategy(new DefaultComponentSafeNamingStrategy() {
            @Override
            public String propertyToColumnName(String propertyName) {
                final String column = super.propertyToColumnName(propertyName);
                // Backticks make Hibernate quote the name with the dialect's own quote characters.
                // The check ignores case, so "Group" is quoted too.
                return SQL_KEYWORDS.contains(column.toLowerCase(Locale.ROOT)) ? '`' + column + '`' : column;
            }
        });
        // Коллекции, загружаемые сразу, читаются отдельными запросами: несколько списков-bag в одном join Hibernate не строит.
        configuration.setProperty(Environment.MAX_FETCH_DEPTH, "0");
        // Set on the configuration before the factory is built, so sessions from that factory use
        // the rewriter.
        configuration.setInterceptor(queryRewriter);
        for (Class<?> cls : classesRegistry.getClasses()) {
            // Registry classes without @Entity are skipped.
            if (cls.isAnnotationPresent(javax.persistence.Entity.class)) {
                configuration.addAnnotatedClass(cls);
            }
        }
        // The mappings must be built before ForeignKeysHelper reads the configuration.
        configuration.buildMappings();
        foreignKeysHelper = new ForeignKeysHelper(configuration);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Mappings getMappings() {
        return configuration.createMappings();
    }

    public ForeignKeysHelper getForeignKeysHelper() {
        return foreignKeysHelper;
    }

    /** Фабрика сессий; строится при первом обращении. */
    public synchronized SessionFactory getSessionFactory() {
        // The method is synchronized, so concurrent first calls build the factory only once.
        if (sessionFactory == null) {
            LOG.info.format("Building hibernate session factory");
            sessionFactory = configuration.buildSessionFactory();
        }
        return sessionFactory;
    }

    /** Таблицы сущностей по имени в нижнем регистре. */
    public Map<String, Table> getTableMappings() {
        final Map<String, Table> result = new LinkedHashMap<>();
        for (Iterator<Table> it = configuration.getTableMappings(); it.hasNext(); ) {
            final Table table = it.next();
            // The LinkedHashMap keeps Hibernate's table order. Two names that map to the same key
            // leave only the later table.
            result.put(DBUtil.toSafeCase(table.getName()), table);
        }
        return result;
    }

    /** Группы заполнения индексов таблиц по имени таблицы в нижнем регистре (из {@link TableIndexes}). */
    public Map<String, FillFactorGroup> getTableFillFactors() {
        final Map<String, FillFactorGroup> result = new LinkedHashMap<>();
        for (Iterator<PersistentClass> it = configuration.getClassMappings(); it.hasNext(); ) {
            final PersistentClass persistentClass = it.next();
            final Class<?> mappedClass = persistentClass.getMappedClass();
            final TableIndexes indexes = mappedClass.getAnnotation(TableIndexes.class);
            // Classes without TableIndexes or with the DEFAULT group are left out, so a missing
            // key means the default fill factor.
            if (indexes != null && indexes.fillFactor() != FillFactorGroup.DEFAULT) {
                result.put(DBUtil.toSafeCase(persistentClass.getTable().getName()), indexes.fillFactor());
            }
        }
        // Returned as a read-only view, so callers cannot add groups.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Операторы, приводящие схему БД к отображениям сущностей: таблицы и столбцы Hibernate и
     * объявленные индексы. Если dropScripts задан, в него добавляются удаления необъявленных индексов.
     */
    public List<DdlInfo> generateUpdateScript(Connection connection, @Nullable List<DdlInfo> dropScripts) {
        final List<DdlInfo> result = new ArrayList<>();
        try {
            // DatabaseMetadata reads the current schema through the given connection, so only
            // statements for differences are generated.
            for (String sql : configuration.generateSchemaUpdateScript(dialect, new DatabaseMetadata(connection, dialect))) {
                final Matcher matcher = TABLE_IN_DDL.matcher(sql);
                // A statement with no "table" or "on" clause is stored with a null table.
                result.add(DdlInfo.of(sql, matcher.find() ? matcher.group(1).replaceAll("[\\[\\]\"]", "") : null));
            }
        } catch (SQLException e) {
            // An SQLException is rethrown unchecked, and no partial list is returned.
            throw RestoException.rethrow(e);
        }
        // Index statements come after Hibernate's table and column statements in the result.
        // dropScripts is passed through unchanged and may be null.
        result.addAll(IndexesHelper.getIndexesUpgradeScript(getMappings(), getTableMappings(), getTableFillFactors(),
                dialect, connection, false, dropScripts));
        return result;
    }
}
