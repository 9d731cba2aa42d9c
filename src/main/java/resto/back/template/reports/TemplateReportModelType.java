package resto.back.template.reports;

import com.google.common.base.Function;

import resto.db.DataClassEntityField;

/**
 * Тип модели данных, для которой предназначен шаблон отчёта, и её версия.
 */
@DataClassEntityField
public class TemplateReportModelType {
    /** Строка вида «имя версия» для списка типов моделей шаблона. */
    public static final Function<TemplateReportModelType, String> FUNCTION_NAME_AND_VERSION =
            modelType -> modelType.getName() + " " + modelType.getVersion();

    /**
     * Example: name "Sales" with version 2 gives "Sales 2" in FUNCTION_NAME_AND_VERSION.
     */
    private String name;
    private int version;

    /**
     * For persistence; name stays null and version stays 0.
     */
    protected TemplateReportModelType() {
    }

    public TemplateReportModelType(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
