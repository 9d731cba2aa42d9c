package resto.replication.conversion;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.EntitiesUpdateItem;
import resto.db.upgrade.XMLValue;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Класс, выполняющий конвертацию данных с одной версии модели на другую.
 * Конвертация возможна как в сторону upgrade, так и в сторону downgrade.
 *
 * Конвертеры группируются по типам объектов. При upgrade они применяются в порядке
 * переданного списка, при downgrade - в обратном порядке.
 * Id конвертеров должны быть уникальны.
 */
public class ReplicationModelAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AdapterApplicator upgradeApplicator;
    private final AdapterApplicator downgradeApplicator;

    @NotNull
    private final Set<String> currentModelChangeSet;

    private final List<ModelChangeAdapter> adapters;

    public ReplicationModelAdapter(@NotNull List<ModelChangeAdapter> adapters) {

        ListMultimap<String, ModelChangeAdapter> temporaryUpgradersByType = ArrayListMultimap.create();
        ListMultimap<String, ModelChangeAdapter> temporaryDowngradersByType = ArrayListMultimap.create();
        Set<String> adaptersIds = Sets.newLinkedHashSet();

        //Строим мультимапы конвертеров по типам объектов
        for (ModelChangeAdapter adapter : adapters) {
            // The id marks which changes an XML has had, so a duplicate would make two adapters
            // indistinguishable; the constructor fails fast on the first repeat.
            if (!adaptersIds.add(adapter.getChangeId())) {
                throw Exceptions.illegalArgument("Replication model adapter id duplicate found (%s)", adapter.getChangeId());
            }
            for (String type : adapter.getUpgradeableClasses()) {
                temporaryUpgradersByType.put(type, adapter);
            }
            for (String type : adapter.getDowngradeableClasses()) {
                temporaryDowngradersByType.put(type, adapter);
            }
        }
        // При downgrade конвертеры будут применяться в обратном порядке.
        for (String type : Lists.newArrayList(temporaryDowngradersByType.keySet())) {
            // get returns the live list for the key, so reversing it reorders the multimap itself;
            // an adapter added last for a type is undone first.
            Collections.reverse(temporaryDowngradersByType.get(type));
        }

        ListMultimap<String, ModelChangeAdapter> upgradersByType = Multimaps.unmodifiableListMultimap(temporaryUpgradersByType);
        ListMultimap<String, ModelChangeAdapter> downgradersByType = Multimaps.unmodifiableListMultimap(temporaryDowngradersByType);

        // Keeps the order in which adapters were passed, since a linked set was used.
        currentModelChangeSet = Collections.unmodifiableSet(adaptersIds);

        // Copied so that later changes to the caller's list do not affect getAdapters.
        this.adapters = Collections.unmodifiableList(new ArrayList<>(adapters));
        this.upgradeApplicator = new AdapterApplicator(ModelChangeAdapter::upgrade, upgradersByType);
        this.downgradeApplicator = new AdapterApplicator(ModelChangeAdapter::downgrade, downgradersByType);
    }

    /**
     * Преобразование элемента обновления; Xml заменяется, если хотя бы один конвертер внёс изменения
     * @param updateItem       Подготовленные данные
     */
    public void upgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Upgrading entity %s from model changes set %s", updateItem, modelChanges));
        }
        // Parsing and re-serializing happen here; adapters work on the parsed tree and never see
        // the raw string.
        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = upgrade(xmlValue, updateItem.getType(), modelChanges);

        // The XML is written back only when at least one adapter reported a change, so an
        // untouched entity keeps its original text.
        if (appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals)) {
            updateItem.setXml(xmlValue.getXml());
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entities upgrade finished.");
        }
    }

    /**
     * Метод, непосредственно занимающийся конвертацией данных с одной версии модели на другую
     * @param type         - тип объекта
     * @param xml          - Полученные данные
     * @param modelChanges - Набор изменений модели
     */
    public @NotNull Map<String, Boolean> upgrade(@NotNull XMLValue xml,
                                                 @NotNull String type,
                                                 @NotNull Set<String> modelChanges) {
        // Adapters are chosen by the entity type together with the given set of model changes; the
        // result maps change ids to whether the XML was modified.
        return upgradeApplicator.apply(xml, type, modelChanges);
    }

    /**
     * Преобразование элемента обновления; Xml заменяется, если хотя бы один конвертер внёс изменения
     * @param updateItem       Подготовленные данные
     */
    public void downgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Downgrading entity %s to model changes set %s", updateItem, modelChanges));
        }

        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = downgrade(xmlValue, updateItem.getType(), modelChanges);

        // The same write-back rule as upgrade: no reported change means the stored XML is left as
        // it was.
        if (appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals)) {
            updateItem.setXml(xmlValue.getXml());
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Downgrade has been finished successfully.");
        }
    }

    /**
     * Метод, непосредственно занимающийся конвертацией данных с одной версии модели на другую
     * @param type         - тип объекта
     * @param xml          - Полученные данные
     * @param modelChanges - Набор изменений модели
     */
    public @NotNull Map<String, Boolean> downgrade(@NotNull XMLValue xml,
                                                   @NotNull String type,
                                                   @NotNull Set<String> modelChanges) {
        // Uses the per-type lists reversed in the constructor, so downgraders run in the opposite
        // order to upgraders.
        return downgradeApplicator.apply(xml, type, modelChanges);
    }

    public @NotNull Set<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }

    public @NotNull List<ModelChangeAdapter> getAdapters() {
        return adapters;
    }

}
