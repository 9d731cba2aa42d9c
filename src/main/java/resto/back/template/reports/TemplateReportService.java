/*
 * Remote operations, exposed as "templateReports", that create, update and delete or restore
 * report templates. Each operation first stamps the current session user as the modifier. Create
 * and update then persist the value through EntityUtil and fire the matching BackEvents
 * notification. Delete or restore sets the user and the deleted flag on the given entity and fires
 * the event.
 */
package resto.back.template.reports;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.event.BackEvents;
import resto.rpc.RemoteService;

/**
 * Операции модификации шаблонов отчетов
 *
 **/
@RemoteService(name = "templateReports")
public class TemplateReportService {

    /**
     * Создать шаблон отчета
     *
     * @param templateReportItem Шаблон отчета
     */
    @Op
    public static void createTemplateReportItem(@Arg("templateReportItem") ByValue<TemplateReportItem> templateReportItem) {
        // Set before saving so the stored record carries the creating user.
        templateReportItem.value().setUserModify(TerminalSessionImpl.getUserSafe());

        EntityUtil.saveEntity(templateReportItem);

        // Fired only after saveEntity returns, so listeners see the persisted template.
        BackEvents.fireTemplateReportItemCreated(templateReportItem.value());
    }

    /**
     * Обновить данные шаблона отчета
     *
     * @param templateReportItem Шаблон отчета
     */
    @Op
    public static void updateTemplateReportItem(@Arg("templateReportItem") ByValue<TemplateReportItem> templateReportItem) {
        templateReportItem.value().setUserModify(TerminalSessionImpl.getUserSafe());

        // The modifier stamped just above is written in the same update.
        EntityUtil.updateEntity(templateReportItem);

        BackEvents.fireTemplateReportItemUpdated(templateReportItem.value());
    }

    /**
     * Удалить/восстановить шаблон отчета
     *
     * @param templateReportItem шаблон отчета
     * @param deleted            true /false
     */
    @Op
    public static void setDeletedTemplateReportItem(@Arg("templateReportItem") TemplateReportItem templateReportItem,
                                                    @Arg("deleted") boolean deleted) {
        // The user is stamped before the flag changes, so the event below sees both values.
        templateReportItem.setUserModify(TerminalSessionImpl.getUserSafe());
        templateReportItem.setDeleted(deleted);

        BackEvents.fireTemplateReportItemDeleted(templateReportItem, deleted);
    }
}
