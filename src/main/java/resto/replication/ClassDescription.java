/*
 * Describes how one class is replicated: its name, the names of fields to exclude, and the
 * onlyNew, onlyUpdate and forceReplication flags. The excluded names are resolved through
 * ClassMetaData into reflected fields, together with a trim value for each field. The trim value
 * is the metadata default, or a type default for @NotNull fields. nullExcludedFields writes these
 * trim values into an outgoing object, and restoreIgnoredFields copies excluded fields from an
 * existing entity onto an incoming one. validate parses strictly, while getExcludedFields parses
 * leniently when no parsed list is cached. equals and hashCode use only the name, the names list
 * and the flags.
 */
package resto.replication;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.persistence.Transient;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.ObsoleteFields;
import resto.db.TypesUtil;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Описание класса для репликации
 */
@ObsoleteFields ({
        "className",
        "loadLevel",
        "includedFields"
})
@DataClassEntityField
public class ClassDescription {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Splits on a single space, so two spaces in a row give an empty name. For example "a  b"
    // gives ["a", "", "b"].
    private static final Pattern PATTERN = Pattern.compile(" ");

    // Null only when built by the protected no-arg constructor. isSupportedClass checks for that
    // case.
    @NotNull
    private final String replicatedClassName;

    @NotNull
    private List<String> excludedFieldNames = new ArrayList<>();

    /**
     * Загружать только новые объекты
     */
    @DefaultBool(false)
    private boolean onlyNew = false;

    /**
     * Загружать только обновления
     */
    @DefaultBool(false)
    private boolean onlyUpdate = false;

    /**
     * Принудительно реплицировать
     */
    @DefaultBool(false)
    private boolean forceReplication = false;

    // Filled on the first getReplicatedClass call when built from a name, then reused.
    @Transient
    @Nullable
    private transient Class<?> replicatedClass;

    // разобранные исключенные поля, хранятся, чтобы разбор проводился лишь один раз
    @Transient
    @Nullable
    private transient List<Field> excludedFields = null;

    /**
     * Default-значения для исключенных полей
     */
    @Transient @Nullable
    private transient volatile Map<Field, Object> excludedFieldTrimValues = null;

    // The class is stored directly, so no resolver lookup is needed later.
    public ClassDescription(Class<?> replicatedClass) {
        this.replicatedClassName = replicatedClass.getName();
        this.replicatedClass = replicatedClass;
    }

    public ClassDescription(String replicatedClassName) {
        this.replicatedClassName = replicatedClassName;
        this.replicatedClass = null;
    }

    public ClassDescription(ClassDescription description) {
        // Copies the name and flags only: the excluded names start empty, so the copy excludes no
        // fields.
        this(description.getReplicatedClassName(), description.isOnlyNew(), description.isOnlyUpdate(), description.isForceReplication());
    }

    public ClassDescription(String className, boolean onlyNew, boolean onlyUpdate, boolean forceReplication) {
        this(className);
        // Checked before any flag is stored. For example (name, true, true, false) throws and
        // leaves nothing set. setOnlyNew and setOnlyUpdate do not apply this check.
        if (onlyNew && onlyUpdate) {
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");
        }

        this.onlyNew = onlyNew;
        this.onlyUpdate = onlyUpdate;
        this.forceReplication = forceReplication;
    }

    protected ClassDescription() {
        this.replicatedClassName = null;
        this.replicatedClass = null;
    }

    // Rebuilds the excluded field list from the names. With strictCheck a dotted or unknown name
    // throws; otherwise it is logged and skipped. A repeated name always throws. Trim values are
    // only computed for fields that have none yet, so values set earlier, or from a previous name
    // list, are kept.
    private void parseExcludedFields(boolean strictCheck, @org.jetbrains.annotations.NotNull ClassResolver classResolver) {
        // Insertion order follows the names, and add returning false is what detects a repeated
        // field.
        Collection<Field> fields = Sets.newLinkedHashSet();

        for (String excludedFieldName : this.excludedFieldNames) {
            int lastDotPos = excludedFieldName.lastIndexOf('.');
            // For example "owner.name" has its last dot at index 5 and is rejected.
            if (lastDotPos >= 0) {
                // исключение полей через точку не поддерживается
                String msg = String.format("%s in replication.xml has invalid value of excludedFields : '%s'", getReplicatedClass(classResolver), excludedFieldName);
                processError(strictCheck, msg);
                continue;
            }

            Class<?> fieldClass = getReplicatedClass(classResolver);

            String fieldName = excludedFieldName;

            Field f = ClassMetaData.getMetaData(fieldClass).getField(fieldName);

            if (f == null) {
                String msg = String.format("Excluded field not found: %s.%s", fieldClass, fieldName);
                processError(strictCheck, msg);
                continue;
            }
            if (!fields.add(f)) {
                throw Exceptions.illegalArgument("Duplicate excluded field: %s", f);
            }
        }
        Map<Field, Object> currentTrimValues = this.excludedFieldTrimValues;
        // Recomputes only if there is no map yet or a parsed field has no value. For example, when
        // the names change from [a] to [a, b], the map is copied, b is added and a keeps its old
        // value.
        if (currentTrimValues == null || !currentTrimValues.keySet().containsAll(fields)) {
            // заполняем дефолтные значения полей
            final Map<Field, Object> trimValues = currentTrimValues == null ? new HashMap<>() : new HashMap<>(currentTrimValues);
            for (Field f : fields) {
                if (trimValues.containsKey(f)) {
                    continue;
                }
                Object result = ClassMetaData.getDefaultValue(f);
                // With no metadata default, a @NotNull field falls back to ReflectionUtil's
                // default for its type. If that is also null, the name is rejected.
                if (result == null && ClassMetaData.isNotNull(f)) {
                    result = ReflectionUtil.getDefaultNullValue(f.getType());
                    if (result == null) {
                        throw Exceptions.illegalArgument("Excluded field which has @NotNull annotation and does not have default value: %s", f);
                    }
                }
                // A nullable field with no default gets null as its trim value.
                trimValues.put(f, result);
            }
            this.excludedFieldTrimValues = trimValues;
        }

        // The immutable copy keeps callers of getExcludedFields from changing the cached list.
        this.excludedFields = ImmutableList.copyOf(fields);
    }

    private void processError(boolean strictCheck, String msg) {
        if (strictCheck) {
            throw Exceptions.illegalArgument(msg);
        } else {
            LOG.warn(msg + ", ignoring...");
        }
    }

    public boolean isAssignableFrom(Class<?> entity) {
        // The resolver is looked up on every call, but it is only used if the class has not been
        // resolved yet.
        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        Class<?> resolvedClass = getReplicatedClass(classResolver);
        // Also true for subclasses of the replicated class.
        return resolvedClass != null && resolvedClass.isAssignableFrom(entity);
    }

    public void restoreIgnoredFields(Object newItem, Object from) {
        Class<?> via = newItem.getClass();
        // The existing entity's data class must be exactly the incoming object's class, or the
        // call throws.
        if (TypesUtil.getDataClass(from) != via) {
            throw Exceptions.illegalArgument("Existing entity is not same class as incoming: %s != %s", from.getClass().getName(), newItem.getClass().getName());
        }
        // Does nothing when the incoming class is not the replicated class or a subclass of it.
        if (isAssignableFrom(via)) {
            // Both objects are initialised before their fields are read or written through
            // reflection.
            EntityUtil.ensureInitialized(newItem);
            EntityUtil.ensureInitialized(from);
            for (Field f : getExcludedFields()) {
                // Skips excluded fields declared in a class that the incoming class does not
                // extend.
                if (f.getDeclaringClass().isAssignableFrom(via)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("trying to restore field " + f + " from cache");
                    }
                    // A failure on one field is logged, and the remaining fields are still copied.
                    try {
                        final Object oldValue = f.get(from);
                        f.set(newItem, oldValue);
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("field " + f + " restored to value " + oldValue);
                        }
                    } catch (Exception e) {
                        LOG.warn.format(e, "Could not restore field %s", f); /* не падаем, продолжаем с остальными полями */
                    }
                }
            }
        }
    }

    // getExcludedFields in the loop header parses first when needed, which also fills the trim map
    // read below.
    public void nullExcludedFields(Object o) {
        EntityUtil.ensureInitialized(o);
        for (Field f : getExcludedFields()) {
            if (f.getDeclaringClass().isAssignableFrom(o.getClass())) {
                // May be null for a nullable field that has no default.
                Object defaultValue = excludedFieldTrimValues.get(f);
                try {
                    ReflectionUtil.setFieldByReflection(o, f.getName(), defaultValue);
                } catch (Exception e) {
                    LOG.warn.format(e, "Could not set field %s to %s", f.getName(), defaultValue); /* не падаем, продолжаем с остальными полями */
                }
            }
        }
    }

    /**
     * Валидация - корректны ли исключаемые поля.
     */
    public void validate(ClassResolver classResolver) {
        // объект меняется: заполняются исключенные поля
        parseExcludedFields(true, classResolver);
    }

    public boolean isSupportedClass() {
        // False for a description with no name, or for a name the resolver does not know.
        return replicatedClassName != null && RestoServiceLocator.get(ClassResolver.class).isKnownClass(replicatedClassName);
    }

    public String getReplicatedClassName() {
        return replicatedClassName;
    }

    public List<String> getExcludedFieldNames() {
        return excludedFieldNames;
    }

    public void setExcludedFieldNames(List<String> excludedFieldNames) {
        // Clears only the parsed list: the trim map is kept, so fields that stay excluded reuse
        // their values.
        this.excludedFieldNames = excludedFieldNames;
        this.excludedFields = null;
    }

    public Map<Field, Object> getExcludedFieldTrimValues() {
        return excludedFieldTrimValues;
    }

    public void setExcludedFieldTrimValues(Map<Field, Object> excludedFieldTrimValues) {
        // Parsing only adds values for fields missing from this map and never recomputes the ones
        // already in it.
        this.excludedFieldTrimValues = excludedFieldTrimValues;
    }

    public boolean isOnlyNew() {
        return onlyNew;
    }

    public void setOnlyNew(boolean onlyNew) {
        this.onlyNew = onlyNew;
    }

    public boolean isOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    // Copies both flags together, so the pair stays consistent with cd.
    public void setOnlyNewAndOnlyUpdate(ClassDescription cd) {
        this.onlyNew = cd.isOnlyNew();
        this.onlyUpdate = cd.isOnlyUpdate();
    }

    public boolean isForceReplication() {
        return forceReplication;
    }

    public void setForceReplication(boolean forceReplication) {
        this.forceReplication = forceReplication;
    }

    @org.jetbrains.annotations.NotNull
    public List<Field> getExcludedFields() {
        if (this.excludedFields == null) {
            // Lenient parse: dotted or unknown names are logged and skipped, but a repeated name
            // still throws.
            parseExcludedFields(false, RestoServiceLocator.get(ClassResolver.class));
        }
        return this.excludedFields;
    }

    public void setExcludedFields(List<Field> excludedFields) {
        // Installs the list as given. While it is non-null, no parse runs until
        // setExcludedFieldNames clears it.
        this.excludedFields = excludedFields;
    }

    public Class<?> getReplicatedClass(ClassResolver classResolver) {
        if (replicatedClass == null) {
            // Later calls return the cached class and do not use the resolver passed in.
            replicatedClass = classResolver.forName(replicatedClassName).asSubclass(Object.class);
        }
        return replicatedClass;
    }

    @SuppressWarnings ("UnusedDeclaration")
    public void setExcludedFieldsString(String excludedFieldsString) {
        // Trims the ends and then splits. For example " a b " gives ["a", "b"], and an empty
        // string gives one empty name. The result of Arrays.asList has a fixed size.
        List<String> arrayList = Arrays.asList(PATTERN.split(excludedFieldsString.trim()));
        setExcludedFieldNames(arrayList);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassDescription that = (ClassDescription) o;

        // The cached class, the parsed fields and the trim values play no part in equality.
        return Objects.equals(replicatedClassName, that.replicatedClassName) &&
                Objects.equals(excludedFieldNames, that.excludedFieldNames) &&
                onlyNew == that.onlyNew &&
                onlyUpdate == that.onlyUpdate &&
                forceReplication == that.forceReplication;
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicatedClassName, excludedFieldNames, onlyNew, onlyUpdate, forceReplication);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getReplicatedClassName());
        // Flags are not shown. For example "resto.X, exclude: [a, b]", or just the name when
        // nothing is excluded.
        if (!excludedFieldNames.isEmpty()) {
            builder.append(", exclude: [");
            builder.append(Joiner.on(", ").join(excludedFieldNames));
            builder.append("]");
        }
        return builder.toString();
    }
}
