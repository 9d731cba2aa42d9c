package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Переименование поля даты оплаты в документах при смене версии.
 *
 * Используется при логической репликации:
 *  * для присвоения {@code manualPaymentDate} сущности новой версии ресто
 *  * для присвоения {@code paymentDate}      сущности старой версии ресто
 */
public class RenameDocumentManualPaymentDateAdapter implements ModelChangeAdapter {
    private static final Set<String> CLASSES = Sets.newHashSet(
            "IncomingInvoice",
            "IncomingReturnedInvoice",
            "IncomingService",
            "OutgoingInvoice",
            "OutgoingService",
            "ReturnedInvoice",
            "SalesDocument"
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // если поля с новым именем(manualPaymentDate) нет, и поле со старым именем(paymentDate) существует
        // то переименуем поле
        // иначе трогать не надо, так как нет поля, или от рождения название корректное
        if (entity.hasProperty("manualPaymentDate")) {
            return false;
        } else if (entity.hasProperty("paymentDate")) {
            XMLValue paymentDate = entity.getProperty("paymentDate");
            // Rename keeps the node and its value and changes only the property name.
            paymentDate.rename("manualPaymentDate");
            return true;
        }

        // Neither field is present, for example a document without a payment date, so there is
        // nothing to change.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // если поле со старым именем(paymentDate) существует, то
        // ничего не трогать
        // иначе переименуем поле
        if (entity.hasProperty("paymentDate")) {
            return false;
        } else if (entity.hasProperty("manualPaymentDate")) {
            XMLValue paymentDate = entity.getProperty("manualPaymentDate");
            // The variable holds manualPaymentDate, and it is renamed back to the old name
            // paymentDate.
            paymentDate.rename("paymentDate");
            return true;
        }

        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RenameDocumentManualPaymentDateAdapter";
    }
}
