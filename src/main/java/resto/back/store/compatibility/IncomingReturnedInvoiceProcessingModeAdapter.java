package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;

/**
 * Преобразует поле processingMode возвратной накладной при репликации.
 */
public class IncomingReturnedInvoiceProcessingModeAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncomingReturnedInvoice");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncomingReturnedInvoice");
    }

    /**
     * Returns true only when the entity was changed by adding processingMode.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // A value already present is kept as sent.
        if (entity.hasProperty("processingMode")) {
            // Изменять документ на котором уже проставлен processingMode не будем.
            return false;
        }
        // Документ пришел от старой версии РМС. Нужно на основе сохраненного в БД дока выставить значение processingMode.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The local copy of the document supplies the mode when the sender omitted it.
        IncomingReturnedInvoice doc = entityManager.get(IncomingReturnedInvoice.class, entity.getId());
        if (doc != null) {
            // A stored document with a null processingMode would throw here.
            entity.createProperty("processingMode").setStringValue(doc.getProcessingMode().name());
        } else {
            // Документа в БД нет: значение processingMode выставляется в дефолт одноактного.
            entity.createProperty("processingMode").setStringValue(IncomingReturnedInvoiceProcessingMode.RETURN_DISH
                    .name());
        }
        return true;
    }

    /**
     * Returns false when the document can go to the older server unchanged; otherwise it always
     * throws.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (!entity.hasProperty("processingMode") ||
                IncomingReturnedInvoiceProcessingMode.RETURN_DISH.name().equals(entity.getProperty("processingMode")
                        .getStringValue())) { // Совместимая обработка - обрабатываем одноактным — через возврат блюда
            // Документ можно отсылать в ресторан со старой версией РМС без изменений.
            return false;
        }
        // Ресторан со старой версией РМС не сможет обработать документ, поэтому слать его нет смысла.
        // Выдаём осмысленное сообщение с рекомендацией об обновлении.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loaded inside a transaction, unlike upgrade, so the message can use stored number, date
        // and mode.
        IncomingReturnedInvoice doc = entityManager.callTransacted(() -> entityManager.get(IncomingReturnedInvoice.class, entity.getId()));
        if (doc == null) {
            throw RestoException.format("Replicated IncomingReturnedInvoice not found in EntityManager. " +
                    "IncomingReturnedInvoice id: %s", entity.getId());
        }
        // Thrown so replication stops with a readable message instead of sending a document the
        // receiver cannot process.
        throw DisplayableException.message(RestoServerErrors.Replication_cant_send_IncomingReturnedInvoiceProcessingUnsupportedProcessingMode, doc.getDocumentNumber(),
                DateUtils.DATE_FORMAT.format(doc.getDateIncoming()), LocalizationUtil.getEnumName(doc.getProcessingMode()))
                .format("Replication of IncomingReturnedInvoice with processing mode %s to not upgraded RMS server" +
                        " is prohibited. Upgrade RMS or change processing mode. Document: %s", doc.getProcessingMode(), doc);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "IncomingReturnedInvoiceProcessingModeAdapter";
    }
}
