/*
 * Runs change adapters in one direction, upgrade or downgrade, picked by the factory methods, on a
 * single XML value of a given type. It skips any adapter whose change id is already in the
 * caller's set, and reports what each adapter returned, keyed by change id.
 */
package resto.replication.conversion;

import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class AdapterApplicator {
    private static final Logger LOG = Logger.getLogger(AdapterApplicator.class);

    /**
     * Функция, которая применяет адаптер к XMLValue. Например: {a,b->a.upgrade(b)}
     */
    private BiFunction<ModelChangeAdapter, XMLValue, Boolean> method;

    /**
     * Адаптеры, разложенные по типам, которые они обрабатывают.
     */
    private ListMultimap<String, ModelChangeAdapter> adaptersByType;

    public static AdapterApplicator createUpgrader(ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        return new AdapterApplicator(ModelChangeAdapter::upgrade, adaptersByType);
    }

    public static AdapterApplicator createDowngrader(ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        return new AdapterApplicator(ModelChangeAdapter::downgrade, adaptersByType);
    }

    public AdapterApplicator(BiFunction<ModelChangeAdapter, XMLValue, Boolean> method,
            ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        this.method = method;
        this.adaptersByType = adaptersByType;
    }

    /**
     * Отфильтровывает те адаптеры, которые по типу подходят для текущего xmlValue, а также не содержатся в changeSet,
     * для них вызывается метод преобразования.
     */
    @NotNull
    public Map<String, Boolean> apply(@NotNull XMLValue xmlValue, @NotNull String type,
            @NotNull Set<String> changeSet) {
        // Guava's ListMultimap.get returns an empty list for an unregistered type, so an unknown
        // type ends in the empty-map branch rather than failing.
        List<ModelChangeAdapter> adapters = adaptersByType.get(type)
                .stream()
                .filter(it -> !changeSet.contains(it.getChangeId()))
                .collect(Collectors.toList());
        if (adapters.isEmpty()) {
            // This shared empty map is immutable, so callers must not add to the result in this
            // case.
            return Collections.emptyMap();
        }

        // Insertion order follows adapter registration order; if two adapters share a change id,
        // the later result replaces the earlier one.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (ModelChangeAdapter adapter : adapters) {
            // The check keeps String.format from running when trace logging is off.
            if  (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Applying adapter %s...", adapter.getChangeId()));
            }
            // Every adapter gets the same xmlValue instance in list order, so a change made by one
            // adapter is visible to the next.
            Boolean adapterChangeXml = method.apply(adapter, xmlValue);
            result.put(adapter.getChangeId(), adapterChangeXml);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Adapter %s had been applied.", adapter.getChangeId()));
            }
        }

        return result;
    }
}
