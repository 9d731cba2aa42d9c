/*
 * Upgrade-only model adapter for CloseSessionEvent XML: it copies the operDay date, passed through
 * DateUtils.truncateToDay, into a date property, creating that property if needed. Downgrade is
 * not supported and reports no change.
 */
package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;

class CloseSessionEventOperationalDayAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // An empty set offers no class for downgrade, matching downgrade, which always returns
        // false.
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("CloseSessionEvent");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SessionOperationalDayRefactoring";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue closeSessionEvent) {
        //Получаем значение поля операционного дня
        XMLValue operDayValue = closeSessionEvent.tryGetProperty("operDay");
        // Without an operational day there is nothing to derive, so the event is left as it is and
        // false reports that nothing changed.
        if (operDayValue == null || operDayValue.getDateValue() == null) {
            return false;
        }

        Date operDay = operDayValue.getDateValue();

        //Создаем поле даты и присваиваем ему округленное до ближайшего дня значение поля операционного дня
        closeSessionEvent.getOrCreateProperty("date").setDateValue(DateUtils.truncateToDay(operDay));

        // true tells the caller that the XML was modified.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
