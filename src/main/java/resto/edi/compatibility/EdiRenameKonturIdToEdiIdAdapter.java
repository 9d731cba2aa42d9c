/*
 * Renames the EDI identifier properties of serialized order documents and incoming invoices when
 * the data model changes version. Upgrade maps konturId, konturId_date and konturId_number to
 * ediId, ediId_date and ediId_number, and downgrade maps them back. Each of the three properties
 * is renamed independently, and each method reports whether it renamed anything.
 */
package resto.edi.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для EDI документов. При обновлении поля konturId переименовываются в ediId,
 * при понижении версии - обратно.
 *
 */
public class EdiRenameKonturIdToEdiIdAdapter implements ModelChangeAdapter {
    /**
     * One immutable set serves as both the upgradeable and the downgradeable class list, so both
     * directions apply to exactly these two classes.
     */
    private static final Set<String> EDI_CLASSES = ImmutableSet.of("EdiOrderDocument", "EdiIncomingInvoice");
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return EDI_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return EDI_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Stays false when none of the three old properties is present; for example, an entity
        // already using ediId returns false and is left untouched.
        boolean isRenamed = false;
        if (entity.containsProperty("konturId")) {
            entity.getProperty("konturId").rename("ediId");
            isRenamed = true;
        }
        if (entity.containsProperty("konturId_date")) {
            entity.getProperty("konturId_date").rename("ediId_date");
            isRenamed = true;
        }
        if (entity.containsProperty("konturId_number")) {
            entity.getProperty("konturId_number").rename("ediId_number");
            isRenamed = true;
        }
        return isRenamed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Mirrors upgrade property by property; an entity holding only ediId_date gets just that
        // one renamed and returns true.
        boolean isRenamed = false;
        if (entity.containsProperty("ediId")) {
            entity.getProperty("ediId").rename("konturId");
            isRenamed = true;
        }
        if (entity.containsProperty("ediId_date")) {
            entity.getProperty("ediId_date").rename("konturId_date");
            isRenamed = true;
        }
        if (entity.containsProperty("ediId_number")) {
            entity.getProperty("ediId_number").rename("konturId_number");
            isRenamed = true;
        }
        return isRenamed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiRenameKonturIdToEdiIdAdapter";
    }
}
