/*
 * Lets AssemblyChart entities go back to older nodes by writing the writeoffStrategy value
 * ASSEMBLE in the old spelling ASSEMLBE. Only the downgrade direction is registered:
 * getUpgradeableClasses is empty and upgrade always returns false.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.ProductWriteoffStrategy;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Переименовываем значение перечисления: "ASSEMLBE" -> "ASSEMBLE"
 * @see AssemblyChart#writeoffStrategy
 */
public class AssemblyChartWriteoffStrategyCompatibilityAdapter implements ModelChangeAdapter {

    private static final String CHANGE_ID = "AssemblyChartWriteoffStrategyCompatibilityAdapter";

    /**
     * Taken from the class itself, so it always matches AssemblyChart's simple name.
     */
    private static final String CLASS_NAME = AssemblyChart.class.getSimpleName();

    private static final String OLD_VALUE = "ASSEMLBE";
    /**
     * Built from the enum constant, so it equals the name the current enum produces.
     */
    private static final String NEW_VALUE = ProductWriteoffStrategy.ASSEMBLE.name();

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return ImmutableSet.of(CLASS_NAME);
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity){
        boolean changed = false;
        XMLValue prop = entity.getProperty("writeoffStrategy");
        // An entity without the property is left untouched and reported as unchanged.
        if (prop != null) {
            String value = prop.getStringValue();
            // Any other value, including the old spelling itself, is left as is, so a second
            // downgrade of the same entity reports no change.
            if (NEW_VALUE.equals(value)) {
                changed = true;
                prop.setStringValue(OLD_VALUE);
            }
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
