/*
 * Report template entity with a localizable name, a data string, a version number, the user who
 * last modified it and the report model types it serves. Every field is marked @Updatable.
 */
package resto.back.template.reports;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * Шаблон отчета
 *
 **/
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class TemplateReportItem extends LocalizableNamePersistedEntity {

    @Updatable
    private String data;

    @Updatable
    private int version;

    @Updatable
    @DefaultNull
    private User userModify;

    /**
     * Always non-null and starts empty. The getter returns this live list, so callers add or
     * remove model types on it directly.
     */
    @Updatable
    private final Collection<TemplateReportModelType> modelTypes = Lists.newArrayList();

    protected TemplateReportItem() {
    }

    /**
     * data and userModify are left unset here; the service layer stamps userModify on create and
     * update.
     */
    public TemplateReportItem(final Guid id, final String name, final int version) {
        super(id, name);
        this.version = version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public User getUserModify() {
        return userModify;
    }

    public void setUserModify(final User userModify) {
        this.userModify = userModify;
    }

    public Collection<TemplateReportModelType> getModelTypes() {
        return modelTypes;
    }

    /**
     * Renders each model type with FUNCTION_NAME_AND_VERSION and joins them with ", ". Two types
     * give "first, second"; an empty list gives an empty string.
     */
    public String getModelTypesAsString() {
        return Joiner.on(", ")
                     .join(Iterables.transform(modelTypes, TemplateReportModelType.FUNCTION_NAME_AND_VERSION));
    }
}
